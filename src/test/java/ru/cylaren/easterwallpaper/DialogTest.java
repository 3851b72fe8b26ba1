/*
 * Drives the purchase dialog activity through Robolectric. Its text must name the tariff that the
 * application loaded at start-up. Its first button shows a wait toast, starts the SMS payment
 * service and closes the dialog; without a payment client it instead toasts that the country is
 * unavailable and closes. Its second button closes the dialog, and destroying the dialog clears
 * the application's tariff.
 */
package ru.cylaren.easterwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.UFT.easterwallpaper.R;
import com.belvaren.sdk.monetization.DonateDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	// MainApp loaded the tariff at start-up
	@Test
	public void textNamesTariffAndPrice() {
		DialogActivity a = Robolectric.buildActivity(DialogActivity.class).setup().get();
		assertEquals("Are you want to buy full version? (EASTER100 1)?",
				((TextView) a.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void buyConfirmsSmsPayment() {
		DialogActivity a = Robolectric.buildActivity(DialogActivity.class).setup().get();
		a.findViewById(R.id.b1).performClick();
		assertEquals("please wait...", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DonateDataService.SEND_SMS_EVENT, sms.getAction());
	}

	@Test
	public void buyWithoutPaymentClientToastsCountryNotAvailable() {
		// Cleared before the activity is built, so the click finds no payment client.
		MainApp.instance.monetizer = null;
		DialogActivity a = Robolectric.buildActivity(DialogActivity.class).setup().get();
		a.findViewById(R.id.b1).performClick();
		assertEquals("Your country is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelClosesAndDestroyClearsTariff() {
		ActivityController<DialogActivity> c = Robolectric.buildActivity(DialogActivity.class).setup();
		c.get().findViewById(R.id.b2).performClick();
		assertTrue(c.get().isFinishing());
		// The tariff is only cleared on destroy, so the controller walks the activity through
		// pause and stop first.
		c.pause().stop().destroy();
		assertNull(MainApp.instance.tariff);
	}
}
