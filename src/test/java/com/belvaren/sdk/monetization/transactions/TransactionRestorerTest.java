/*
 * Checks TransactionRestorer.restoreTransactionsFromServer against PaymentServer's paid list.
 * Restored transactions land in TransactionStorage with their flags set. A second restore stores
 * nothing new. The request URL, read back from the MONETIZATION log, carries the device's Google
 * account. Field values are read by reflection because PaymentState exposes no getters.
 */
package com.belvaren.sdk.monetization.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PaymentTestBase;
import com.belvaren.sdk.monetization.host.PaymentServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class TransactionRestorerTest extends PaymentTestBase {

	@Test
	public void historyIsRestoredOnce() {
		// The third and fourth arguments come back as metaInfo "full" and productName "EASTER100",
		// as the second test shows.
		PaymentServer.markPaid("r-1", PaymentMethod.SMS, "full", "EASTER100");
		new TransactionRestorer(app).restoreTransactionsFromServer();
		assertNotNull(new TransactionStorage(app).findByTransactionId("r-1"));
		assertEquals(1, storedFlag("r-1", "monetization_server_informed"));

		PaymentServer.markPaid("r-2", PaymentMethod.PAYPAL, "buyer", "full");
		// This restore runs after a first one, so r-2 is not stored even though the server has it.
		new TransactionRestorer(app).restoreTransactionsFromServer();
		assertNull(new TransactionStorage(app).findByTransactionId("r-2"));
	}

	@Test
	public void restoresWithTheAccountAndKeepsTheRecordsValues() {
		// The shadow AccountManager gets one "com.google" account, which the restorer is expected
		// to send as the account query parameter.
		shadowOf(AccountManager.get(app)).addAccount(new Account("buyer+easter@example.com", "com.google"));
		PaymentServer.markPaid("r-1", PaymentMethod.SMS, "full", "EASTER100");
		new TransactionRestorer(app).restoreTransactionsFromServer();
		String url = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MONETIZATION")) {
			// 36 is the length of the "restoreTransactionsFromServer: url: " prefix, so
			// substring(36) leaves the bare URL. The last matching log line wins.
			url = item.msg.startsWith("restoreTransactionsFromServer: url: ") ? item.msg.substring(36) : url;
		}
		assertEquals("buyer+easter@example.com", Uri.parse(url).getQueryParameter("account"));

		// PaymentState has no getters for these
		PaymentState state = new TransactionStorage(app).findByTransactionId("r-1").getDetails();
		assertEquals("EASTER100", ReflectionHelpers.getField(state, "productName"));
		assertEquals("full", ReflectionHelpers.getField(state, "metaInfo"));
	}
}
