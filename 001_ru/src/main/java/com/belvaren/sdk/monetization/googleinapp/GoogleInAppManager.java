/*
 * Connects Google in-app billing events to the app's PaymentCallback and to the SDK's local
 * transaction records. The constructor stores the callback in a static field, attaches a
 * BillingService and registers this instance for its callbacks, then requires a non-blank
 * promotion id. onPurchaseEvent records each charged purchase, starts a PurchaseThread to confirm
 * it with the server, and reports every status to the callback. onConfirmResult later reports the
 * server's verdict, and processHttpCall handles answers to retried notification requests. The
 * callback field and the restore flag are static, so all instances in the process share them.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentCallback;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.TransactionRecord;
import com.belvaren.sdk.monetization.util.EventLogger;
import com.belvaren.sdk.monetization.util.PreferenceStore;
import com.belvaren.sdk.monetization.errors.PromotionException;

public class GoogleInAppManager implements BillingEventListener {
	public static String     sharedPromotionId = null;
	/**
	 * Every PurchaseThread locks on this, so server confirmations from all managers run one at a
	 * time.
	 */
	static final Object      threadLock        = new Object();
	/**
	 * Reported to the callback instead of the real product name for purchases whose metaInfo
	 * carries the test transaction marker, and passed to each ServerConfirmation.
	 */
	static           String  testTransactionId;
	/**
	 * Per-process memo of the persisted restore flag; volatile so the unlocked first check in
	 * restorePendingTransactions sees writes made under pendingLock.
	 */
	static volatile  boolean pendingRestored   = false;
	/**
	 * One callback for the whole process; constructor, currentListener and unregisterListener
	 * access it under listenerLock.
	 */
	static volatile  PaymentCallback listener;
	private static final Object pendingLock = new Object();
	private static final Object listenerLock = new Object();
	private        boolean          billingSupported       = false;
	private  Context context;
	private BillingService billingService;

	public GoogleInAppManager() {
	}

	public GoogleInAppManager(Context context, PaymentCallback listener) throws PromotionException {
		if (listener != null) {
			synchronized (listenerLock) {
				// A second registration only logs a warning; the new callback still replaces the
				// old one.
				if (GoogleInAppManager.listener != null) {
					Log.e("MONETIZATION", "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object");
					EventLogger.log(context, "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object", true);
				}
				GoogleInAppManager.listener = listener;
			}
		}
		this.context = context;
		billingService = new BillingService();
		billingService.attach(context);
		// Registers this instance to receive onPurchaseEvent and onConfirmResult.
		BillingService.setListener(this);
		billingSupported = billingService.isBillingSupported();

		this.promotionId = new DeviceParams(context).getPromotionId();
		// Null, empty and whitespace-only ids are all rejected; the check runs after the callback
		// and billing service are already set up.
		if (this.promotionId == null || this.promotionId.trim().length() == 0) {
			throw new PromotionException("com.belvaren.sdk.monetization.PROMOTION_ID cannot be empty");
		}
	}

	String promotionId;

	private static PaymentCallback currentListener() {
		synchronized (listenerLock) {
			return listener;
		}
	}


	@Override
	public final void onPurchaseEvent(TransactionRecord purchase) {

		final PaymentStatus status = purchase.status;
		String productName = purchase.productName;
		// A purchase counts as a test purchase when its metaInfo contains this marker anywhere.
		if (purchase.metaInfo != null && purchase.metaInfo.indexOf("transactionId.android.test") >= 0) {
			productName = testTransactionId;
		}

		TransactionManager trMan = new TransactionManager(context, PaymentMethod.GOOGLE_APP_IN);


		if (status == PaymentStatus.MONEY_CHARGED) {
			Log.i("MONETIZATION", "MONEY_CHARGED (google) event received");
			// The value saveTransaction returns is kept on the record; ServerConfirmation later
			// turns it into the HTTP request id, using -1 when it is null.
			purchase.expiry = trMan.saveTransaction(purchase.metaInfo, productName, purchase.orderId, purchase.uuid);
			trMan.setMoneyCharged(purchase.metaInfo);

			// Server confirmation polls for minutes, so it runs on its own thread and this
			// callback returns at once.
			PurchaseThread rz = new PurchaseThread(this, context, purchase);
			rz.start();
		}

		// The callback hears every status, including MONEY_CHARGED before the server has confirmed
		// anything.
		if (listener != null) {
			try {
				listener.onPaymentResult(PaymentMethod.GOOGLE_APP_IN, status, productName);
				// The purchase is flagged as application-informed only if the callback returned
				// normally; an exception skips this flag and is reported rather than rethrown.
				trMan.setApplicationInformed(purchase.metaInfo, true, false);
			} catch (Exception e) {
				Monetization.reportError(context, "InApp, listener.onPurchaseEventReceive for " + status + " for order id: " + purchase.metaInfo + ": " + e.toString());
			}
		} else {
			Log.w("MONETIZATION", "purchaseResponse: listener is null");
		}
	}


	@Override
	public final void onConfirmResult(boolean status, TransactionRecord purchase) {
		PaymentCallback lis = currentListener();

		if (lis != null) {

			String productName = purchase.productName;
			if (purchase.metaInfo != null && purchase.metaInfo.indexOf("transactionId.android.test") >= 0) {
				productName = testTransactionId;
			}
			// true marks the second application-informed flag; false only notifies the callback
			// and records nothing. When no callback is registered, neither case happens.
			if (status) {
				lis.onPaymentResult(PaymentMethod.GOOGLE_APP_IN, PaymentStatus.PURCHASE_CONFIRMED, productName);
				TransactionManager trMan = new TransactionManager(context, PaymentMethod.GOOGLE_APP_IN);
				trMan.setApplicationInformed(purchase.metaInfo, false, true);

			} else {
				lis.onPaymentResult(PaymentMethod.GOOGLE_APP_IN, PaymentStatus.UNABLE_TO_RECEIVE_CONFIRM, productName);

			}
		}
	}


	/**
	 * Takes a retried in-app notification answer: "confirmed" means the server has the purchase
	 * named by the url's transaction_id.
	 */
	public final boolean processHttpCall(Context context, String url, String response, int notificationId) {
		String transactionId = Uri.parse(url).getQueryParameter("transaction_id");
		EventLogger.log(context, PaymentMethod.GOOGLE_APP_IN, transactionId, "in-app notification by retry: " + response, false);
		// The body must be exactly the JSON string literal, quotes included; for example,
		// confirmed without quotes or a JSON object does not count.
		boolean confirmed = "\"confirmed\"".equals(response);
		if (confirmed) {
			new TransactionManager(context, PaymentMethod.GOOGLE_APP_IN).setServerInformed(transactionId, true);
		}
		return confirmed;
	}

	public final boolean unregisterListener() {
		synchronized (listenerLock) {
			listener = null;
		}
		this.billingService.disconnect();
		return true;
	}

	public final void restorePendingTransactions() {
		// Double-checked locking: the volatile read skips the lock once restoration is done, and
		// the second check stops two threads from both restoring.
		if (!pendingRestored) {
			synchronized (pendingLock) {
				if (!pendingRestored) {
					PreferenceStore bas = new PreferenceStore(context);
					// The persisted flag keeps the restore to once across process restarts; the
					// in-memory flag then only avoids reading preferences again.
					if (bas.getBoolean("PENDING_TRANSACTIONS_RESTORED", false)) {
						pendingRestored = true;
					} else {
						billingService.restoreTransactions();
						bas.setFlag("PENDING_TRANSACTIONS_RESTORED");
						pendingRestored = true;
					}
				}
			}
		}
	}
}
