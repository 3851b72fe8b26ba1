/*
 * Runs one purchase's server confirmation on a background thread. It builds a ServerConfirmation
 * from the manager's promotion id and the shared test id, then runs its blocking poll.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;

import com.belvaren.sdk.monetization.TransactionRecord;
import com.belvaren.sdk.monetization.transaction.TransactionChecker;

final class PurchaseThread extends Thread {
	final GoogleInAppManager manager;
	Context context;
	TransactionRecord purchase;

	public PurchaseThread(GoogleInAppManager manager, Context context, TransactionRecord purchase) {
		super();
		this.manager = manager;
		this.purchase = purchase;
		this.context = context;
	}

	@Override
	public final void run() {
		// Holding the shared lock for the whole poll makes concurrent purchases wait their turn.
		synchronized (GoogleInAppManager.threadLock) {
			TransactionChecker checker = new ServerConfirmation(context, purchase, GoogleInAppManager.testTransactionId, manager.promotionId);
			checker.checkTransaction();
		}
	}
}
