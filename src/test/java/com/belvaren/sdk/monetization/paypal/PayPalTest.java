/*
 * Checks a PayPal payment event handled by BillingService, using the same PaymentTestBase helpers
 * as the in-app tests. The payKey acts as the transaction id. The account name set on
 * PayPalEventHandler is the last word of each results entry. A paid key ends in
 * PURCHASE_CONFIRMED; an unknown key ends unconfirmed, with only the monetization-server flag set.
 */
package com.belvaren.sdk.monetization.paypal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.PaymentTestBase;
import com.belvaren.sdk.monetization.TransactionRecord;
import com.belvaren.sdk.monetization.host.PaymentServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayPalTest extends PaymentTestBase {

	private void payPalPayment(String payKey) {
		// accountName is static and supplies "buyer", the third word of every expected results
		// entry.
		PayPalEventHandler.accountName = "buyer";
		TransactionRecord event = new TransactionRecord();
		event.method = PaymentMethod.PAYPAL;
		event.status = PaymentStatus.MONEY_CHARGED;
		// The PAYPAL_EVENT_RECEIVED action routes the intent to PayPal handling, and payKey names
		// the transaction whose flags are checked.
		Intent intent = new Intent("com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED").putExtra("payKey", payKey).putExtra("info", event);
		Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void paymentIsConfirmedByTheServer() throws Exception {
		monetization();
		// The server entry matches the payKey and the account "buyer", so the confirmation
		// succeeds.
		PaymentServer.markPaid("AP-1", PaymentMethod.PAYPAL, "buyer", "full");
		payPalPayment("AP-1");
		assertEquals("com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT", runStartedService().getAction());
		assertEquals(Arrays.asList("PAYPAL MONEY_CHARGED buyer", "PAYPAL PURCHASE_CONFIRMED buyer"), results);
		assertEquals(1, storedFlag("AP-1", "android_application_informed_about_confirmation"));
	}

	@Test
	public void unpaidPaymentEndsUnconfirmed() throws Exception {
		monetization();
		payPalPayment("AP-2");
		runStartedService();
		assertEquals(Arrays.asList("PAYPAL MONEY_CHARGED buyer", "PAYPAL UNABLE_TO_RECEIVE_CONFIRM buyer"), results);
		// the server answered "waiting": it has the payment, the application's server has not
		assertEquals(1, storedFlag("AP-2", "monetization_server_informed"));
		// 0 means the flag was never set for AP-2.
		assertEquals(0, storedFlag("AP-2", "application_server_informed"));
	}
}
