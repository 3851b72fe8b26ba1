package com.belvaren.sdk.monetization.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentTestBase;
import com.belvaren.sdk.monetization.host.PaymentServer;

import org.junit.Test;

public class TransactionRestorerTest extends PaymentTestBase {

	@Test
	public void historyIsRestoredOnce() {
		PaymentServer.markPaid("r-1", PaymentMethod.SMS, "full", "EASTER100");
		new TransactionRestorer(app).restoreTransactionsFromServer();
		assertNotNull(new TransactionStorage(app).findByTransactionId("r-1"));
		assertEquals(1, storedFlag("r-1", "monetization_server_informed"));

		PaymentServer.markPaid("r-2", PaymentMethod.PAYPAL, "buyer", "full");
		new TransactionRestorer(app).restoreTransactionsFromServer();
		assertNull(new TransactionStorage(app).findByTransactionId("r-2"));
	}
}
