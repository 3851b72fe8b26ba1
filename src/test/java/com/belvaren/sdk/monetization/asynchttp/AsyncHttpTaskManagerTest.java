/*
 * Checks that HTTP calls failing while the payment server is stopped are stored as active tasks.
 * It then checks that one run of AsyncHttpTaskTimerTask, with the server back, retries them,
 * empties the store and sets the stored transaction flags. It also checks that a timer pass with a
 * null context does not throw.
 */
package com.belvaren.sdk.monetization.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentTestBase;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.googleinapp.GoogleInAppManager;
import com.belvaren.sdk.monetization.host.PaymentServer;
import com.belvaren.sdk.monetization.sms.SmsPaymentSender;

import org.junit.Test;

public class AsyncHttpTaskManagerTest extends PaymentTestBase {

	private void failedCall(AsyncHttpTaskManager manager, String path, Class worker) {
		try {
			// The server is stopped, so the call must throw; if it returns, fail() ends the test.
			manager.getUrlDirectly(app, new DeviceParams(app).getBaseUrl() + path, worker, 1, -1);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void failedCallsAreRetriedByTheTimerWorkers() throws Exception {
		new TransactionManager(app, PaymentMethod.GOOGLE_APP_IN).saveTransaction("h-1", "full", "GPA.1", "u1");
		new TransactionManager(app, PaymentMethod.SMS).saveTransaction("h-2", "EASTER100", null, "full");
		AsyncHttpTaskManager manager = AsyncHttpTaskManager.getInstance(app);
		PaymentServer.stop();
		failedCall(manager, "/api1/notifier/in_app_notification?transaction_id=h-1", GoogleInAppManager.class);
		failedCall(manager, "/api1/billing/get_payment_status?event_id=h-2", SmsPaymentSender.class);
		// Each failed call left one stored task.
		assertEquals(2, new AsyncHttpTaskStore(app).getActiveTasks().size());

		PaymentServer.start(app);
		// Only h-1 is marked paid, yet both tasks clear and both rows get
		// monetization_server_informed; h-2 keeps application_server_informed at 0.
		PaymentServer.markPaid("h-1", PaymentMethod.GOOGLE_APP_IN, "h-1", "full");
		new AsyncHttpTaskTimerTask(manager, app).run();
		assertTrue(new AsyncHttpTaskStore(app).getActiveTasks().isEmpty());
		assertEquals(1, storedFlag("h-1", "monetization_server_informed"));
		assertEquals(1, storedFlag("h-2", "monetization_server_informed"));
		assertEquals(0, storedFlag("h-2", "application_server_informed"));
	}

	@Test
	public void timerTaskSurvivesAFailingPass() {
		// The test passes only if this run does not throw.
		new AsyncHttpTaskTimerTask(AsyncHttpTaskManager.getInstance(app), null).run();
	}
}
