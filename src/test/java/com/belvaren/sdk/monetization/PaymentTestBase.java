/*
 * Base for SDK tests. Before each test it gets MainApp and waits for initializer threads. It then
 * turns on test mode in the app meta-data, shortens TransactionChecker polling and starts
 * PaymentServer; after each test it stops the server. Its helpers build the SDK with a callback
 * that appends to results, poll for a condition, read one flag from the SDK's SQLite store, and
 * run the next started service.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvaren.sdk.monetization.host.PaymentServer;
import com.belvaren.sdk.monetization.transaction.TransactionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.cylaren.easterwallpaper.MainApp;

/** Runs the SDK against the payment server stand-in, in test mode, with short polling. */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentTestBase {
	protected MainApp app;
	/**
	 * Synchronized because the SDK's work also runs on threads other than the test's.
	 */
	protected final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each entry reads "METHOD STATUS uuid", for example "SMS MONEY_CHARGED full".
	 */
	protected final PaymentCallback callback = (method, status, uuid) -> results.add(method + " " + status + " " + uuid);

	@Before
	public void startServer() throws Exception {
		app = (MainApp) RuntimeEnvironment.getApplication();
		// Initializer threads already running finish before the meta-data and polling settings
		// change.
		joinInitializers();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("com.belvaren.sdk.monetization.TEST_MODE", true);
		// A 50 ms interval over 1500 ms allows about 30 polls.
		TransactionChecker.POLL_INTERVAL_MILLIS = 50;
		TransactionChecker.POLL_DURATION_MILLIS = 1500;
		PaymentServer.start(app);
	}

	@After
	public void stopServer() {
		PaymentServer.stop();
	}

	/** The SDK as MainApp.loadTariff makes it, with this test's callback. */
	protected Monetization monetization() throws Exception {
		app.monetizer.initialize(app);
		Monetization m = new Monetization(callback, app);
		joinInitializers();
		return m;
	}

	private static void joinInitializers() throws InterruptedException {
		// Threads are found by name, and join waits until each one has ended.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("MonetizationInitializer")) {
				t.join();
			}
		}
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 tries 20 ms apart, about 20 s. Each try idles the main looper so posted work
		// runs; the final assert fails the test if the condition still does not hold.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A flag column of the stored transaction. */
	protected int storedFlag(String transactionId, String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("transaction_storage.db").getPath(), null, 0);
		// The column name is concatenated into the SQL, while the id is bound as a parameter.
		try (Cursor c = db.rawQuery("SELECT " + column + " FROM transaction_list WHERE transaction_id = ?", new String[]{transactionId})) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	/** Does the system's part: runs the SDK's next started service command, once one is started. */
	protected Intent runStartedService() throws Exception {
		// Waits for a start request, takes it off the queue, then creates the service class named
		// in its component and runs one startCommand.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		return intent;
	}
}
