/*
 * Checks the Google in-app purchase path through BillingService under Robolectric, using
 * PaymentTestBase's monetization(), runStartedService(), results and storedFlag together with
 * PaymentServer's paid list. Each purchase test injects a store purchase into BillingService, runs
 * the service that this starts, and then checks the reported status sequence and the
 * per-transaction flags. The restore test checks that a persisted preference, not only the static
 * pendingRestored field, keeps pending transactions from being restored twice.
 */
package com.belvaren.sdk.monetization.googleinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.PaymentTestBase;
import com.belvaren.sdk.monetization.TransactionRecord;
import com.belvaren.sdk.monetization.host.PaymentServer;
import com.belvaren.sdk.monetization.util.PreferenceStore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class GoogleInAppTest extends PaymentTestBase {

	/** The store's purchase event, which only a test sends here. */
	private void storePurchase(String transactionId) {
		// The transaction id travels in metaInfo. The last word of each expected results entry,
		// "full", comes from productName, because the unpaid test reports it without any markPaid
		// call.
		TransactionRecord purchase = new TransactionRecord();
		purchase.status = PaymentStatus.MONEY_CHARGED;
		purchase.metaInfo = transactionId;
		purchase.productName = "full";
		purchase.orderId = "GPA.1";
		purchase.description = "{\"orderId\":\"GPA.1\"}";
		purchase.receipt = "signature";
		// Delivers the purchase the way the store's event does: BillingService is started with the
		// record under the "info" extra, as start id 1.
		Robolectric.buildService(BillingService.class, new Intent().putExtra("info", purchase)).create().startCommand(0, 1);
	}

	@Test
	public void purchaseIsConfirmedByTheServer() throws Exception {
		monetization();
		// Registers g-1 as paid, so the server can confirm it. The unpaid test skips this call and
		// ends in UNABLE_TO_RECEIVE_CONFIRM.
		PaymentServer.markPaid("g-1", PaymentMethod.GOOGLE_APP_IN, "g-1", "full");
		storePurchase("g-1");
		assertEquals("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER", runStartedService().getAction());
		assertEquals(Arrays.asList("GOOGLE_APP_IN MONEY_CHARGED full", "GOOGLE_APP_IN PURCHASE_CONFIRMED full"), results);
		// storedFlag reads the per-transaction flags, which are stored as 1 once each step is
		// done.
		assertEquals(1, storedFlag("g-1", "monetization_server_informed"));
		assertEquals(1, storedFlag("g-1", "android_application_informed_about_confirmation"));
	}

	@Test
	public void unpaidPurchaseEndsUnconfirmed() throws Exception {
		monetization();
		storePurchase("g-2");
		runStartedService();
		assertEquals(Arrays.asList("GOOGLE_APP_IN MONEY_CHARGED full", "GOOGLE_APP_IN UNABLE_TO_RECEIVE_CONFIRM full"), results);
	}

	@Test
	public void pendingPurchasesAreRestoredOnce() throws Exception {
		// pendingRestored is static, so it is reset before each call to keep the in-memory guard
		// from blocking the second call. Only the persisted PENDING_TRANSACTIONS_RESTORED flag can
		// then make the store be asked just once.
		GoogleInAppManager manager = new GoogleInAppManager(app, null);
		GoogleInAppManager.pendingRestored = false;
		manager.restorePendingTransactions();
		GoogleInAppManager.pendingRestored = false;
		manager.restorePendingTransactions();
		assertTrue(new PreferenceStore(app).getBoolean("PENDING_TRANSACTIONS_RESTORED", false));
		// the store was asked once (and has no billing here)
		assertEquals(1, ShadowLog.getLogsForTag("MONETIZATION").stream()
				.filter(l -> l.msg.equals("restoreTransactions: billing is not supported")).count());
	}
}
