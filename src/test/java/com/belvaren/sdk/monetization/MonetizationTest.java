/*
 * Robolectric tests of Monetization against the payment server started by PaymentTestBase. They
 * cover setup and the startup restore of the history, the required promotion id meta-data, tariff
 * lookup, the SMS flow from confirmSmsPayment through started services to callback results,
 * callback detachment, and error logging. Each runStartedService call delivers one started-service
 * command. The tests then check, in order, the strings the callback appended to results.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.belvaren.sdk.monetization.errors.MonetizationException;
import com.belvaren.sdk.monetization.errors.PromotionException;
import com.belvaren.sdk.monetization.host.PaymentServer;
import com.belvaren.sdk.monetization.util.PreferenceStore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

public class MonetizationTest extends PaymentTestBase {

	@Test
	public void createsAttachesAndStartsTheBackgroundWork() throws Exception {
		// Cleared first so the assertion shows that monetization() set it.
		MonetizationFlags.ready = false;
		monetization();
		assertEquals("http://monetization.test.payments.example", Monetization.getBaseUrl());
		assertTrue(MonetizationFlags.ready);
		// the initializer restored the (empty) history from the server
		assertTrue(new PreferenceStore(app).getBoolean("transaction_list_got_from_the_server", false));
	}

	@Test
	public void missingPromotionIdThrows() throws Exception {
		// Removing this meta-data makes the constructor throw PromotionException; reaching fail()
		// means it did not.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.remove("com.belvaren.sdk.monetization.PROMOTION_ID");
		try {
			new Monetization(callback, app);
			fail();
		} catch (PromotionException expected) {
		}
	}

	@Test
	public void findsTheTariffMainAppAsksFor() throws Exception {
		assertEquals("EASTER100", app.tariff.getTransactionId());
		assertEquals(Integer.valueOf(100), app.tariff.getResultCode());
		// With 200 as the last argument no tariff matches, while the next test gets one with 100.
		assertNull(monetization().fetchPaymentInfo("USD", 100, 50, 200));
	}

	@Test
	public void smsPaymentIsChargedThenConfirmed() throws Exception {
		Monetization m = monetization();
		PaymentResult tariff = m.fetchPaymentInfo("USD", 100, 50, 100);
		String transactionId = m.confirmSmsPayment(tariff.getTransactionId(), tariff.getResultCode(), "full");
		// the server will learn of the payment from the SMS
		PaymentServer.markPaid(transactionId, PaymentMethod.SMS, "full", "EASTER100");
		runStartedService();
		// Two commands run before MONEY_CHARGED is reported, and a third brings
		// PURCHASE_CONFIRMED.
		runStartedService();
		assertEquals("SMS MONEY_CHARGED full", results.get(0));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("4161", sms.getDestinationAddress());
		// The SMS carries the transaction id returned by confirmSmsPayment.
		assertEquals("EASTER " + transactionId, sms.getText());
		runStartedService();
		assertEquals("SMS PURCHASE_CONFIRMED full", results.get(1));
	}

	@Test
	public void unpaidSmsEndsUnconfirmed() throws Exception {
		// Nothing marks this payment paid on the server, so the flow ends with
		// UNABLE_TO_RECEIVE_CONFIRM.
		monetization().confirmSmsPayment("EASTER100", 100, "full");
		runStartedService();
		runStartedService();
		assertEquals(Arrays.asList("SMS UNABLE_TO_RECEIVE_CONFIRM full"), results);
	}

	@Test
	public void failedSmsArrivesAsFailed() throws Exception {
		monetization();
		ContentValues payload = new ContentValues();
		payload.put("uuid", "full");
		payload.put("sms_text", "EASTER 1");
		// The send-SMS event is started directly. Its service then starts a CONFIRM_EVENT, and
		// delivering that reports FAILED for uuid full.
		Intent send = new Intent(DonateDataService.SEND_SMS_EVENT).setClass(app, DonateDataService.class);
		Robolectric.buildService(DonateDataService.class, send.putExtra("payload", payload)).create().startCommand(0, 1);
		assertEquals(DonateDataService.CONFIRM_EVENT, runStartedService().getAction());
		assertEquals(Arrays.asList("SMS FAILED full"), results);
	}

	@Test
	public void smsWithoutTariffThrows() throws Exception {
		try {
			// A result code of 500 matches no tariff, so the call throws and no service is
			// started.
			monetization().confirmSmsPayment("EASTER100", 500, "full");
			fail();
		} catch (MonetizationException expected) {
		}
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void initializeDetachesTheCallback() throws Exception {
		Monetization m = monetization();
		// After initialize, confirm events from DonateDataService and BillingService add nothing
		// to results.
		assertTrue(m.initialize(callback));
		ConfirmEvent info = new ConfirmEvent();
		info.method = PaymentMethod.SMS;
		info.status = PaymentStatus.PURCHASE_CONFIRMED;
		Intent confirm = new Intent(DonateDataService.CONFIRM_EVENT).putExtra("info", info);
		Robolectric.buildService(DonateDataService.class, confirm).create().startCommand(0, 1);
		TransactionRecord purchase = new TransactionRecord();
		purchase.status = PaymentStatus.CANCELLED;
		Robolectric.buildService(BillingService.class, new Intent().putExtra("info", purchase)).create().startCommand(0, 1);
		assertTrue(results.isEmpty());
	}

	@Test
	public void errorsGoToTheEventLog() {
		Monetization.reportErrorWithCause(app, "payment failed", new RuntimeException());
		// The message must appear at ERROR level under the MONETIZATION_EVENT tag.
		assertTrue(ShadowLog.getLogsForTag("MONETIZATION_EVENT").stream()
				.anyMatch(l -> l.type == Log.ERROR && l.msg.equals("payment failed")));
	}
}
