/*
 * Runs one PayPalStatusChecker pass off the calling thread, using the values captured when the
 * thread was built.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Context;

final class PayPalCheckThread extends Thread {

	private final Context context;
	private final String transactionId;
	private final String productName;
	private final String metaInfo;

	PayPalCheckThread(
			Context context,
			String transactionId,
			String productId,
			String deviceIdentifier) {
		this.context = context;
		this.transactionId = transactionId;
		// The productId and deviceIdentifier arguments become the checker's product name and meta
		// info.
		this.productName = productId;
		this.metaInfo = deviceIdentifier; 
	}

	@Override
	public final void run() {
		// Holding the shared transactionLock makes checks for several transactions run one after
		// another, never at the same time.
		synchronized (PayPalEventHandler.transactionLock) {
			PayPalStatusChecker checker = new PayPalStatusChecker(
					context,
					transactionId,
					productName,
					metaInfo);

			checker.checkTransaction();
		}
	}
}
