/*
 * Checks the application object's start-up and its payment callback under Robolectric. Start-up
 * must publish the static instance, create the UI handler, tracker, payment client and tariff, and
 * log to the Analytics tag without showing any toast. A charged payment stores 1001 under charge
 * in the Easter preferences, counts the charge and toasts, while a cancelled one only toasts and
 * logs. The manifest must also declare exactly one boot receiver.
 */
package ru.cylaren.easterwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Scans only the lines Robolectric captured under the Analytics tag and matches by substring,
	 * so extra words around text still count; with no such lines it returns false.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same private Easter preferences file that the payment handler writes its charge key to.
	 */
	private static SharedPreferences prefs(MainApp app) {
		return app.getSharedPreferences("Easter", Context.MODE_PRIVATE);
	}

	@Test
	public void createStartsHandlerTrackerAndSilentTariffLoad() {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		assertSame(app, MainApp.instance);
		assertNotNull(app.uiHandler);
		assertNotNull(app.tracker);
		assertNotNull(app.monetizer);
		assertNotNull(app.tariff);
		assertTrue(logged("start UA-XXXXXXXX-X"));
		assertTrue(logged("app create"));
		// the silent load never toasts, whatever it finds
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void chargedPaymentSavesChargeAndUnlocks() {
		MainApp app = MainApp.instance;
		// These checks need an application that has had no payment yet: chargeCount must go from 0
		// to 1, and charge is read with a default of 0, so a stored 1001 can only come from this
		// call.
		app.onPaymentResult(PaymentMethod.SMS, PaymentStatus.MONEY_CHARGED, "tx1");
		assertEquals(1001, prefs(app).getInt("charge", 0));
		assertEquals(1, app.chargeCount);
		assertEquals("You charged!!!", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("paid tx1 SMS"));
	}

	@Test
	public void cancelledPaymentOnlyToasts() {
		MainApp app = MainApp.instance;
		app.onPaymentResult(PaymentMethod.PAYPAL, PaymentStatus.CANCELLED, "tx2");
		// contains rather than getInt: even a stored 0 would fail here, so a cancelled payment
		// must not write the key at all.
		assertFalse(prefs(app).contains("charge"));
		assertEquals(0, app.chargeCount);
		assertEquals("You dont charged:(", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("paid false tx2 PAYPAL"));
	}

	@Test
	public void bootReceiverIsRegistered() {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
		// Exactly one match, so a second receiver for the boot action would fail this test.
		assertEquals(1, found.size());
		assertEquals(BootReceiver.class.getName(), found.get(0).activityInfo.name);
	}
}
