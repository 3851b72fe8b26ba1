/*
 * Handles the two PayPal intent actions. A money-charged event saves the transaction, notifies the
 * registered PaymentCallback and starts a background status check. A confirmation event passes the
 * checker's final status on to that callback. The callback and the Context sit in static fields
 * set by the two-argument constructor, so every caller shares whichever were registered last. The
 * public static accountName and productName must be set before an event arrives, because the
 * charged branch reads them as meta info and product name.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentCallback;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.TransactionRecord;
import com.belvaren.sdk.monetization.sms.SmsPaymentSender;

public class PayPalEventHandler {

	/**
	 * Shared monitor for PayPalCheckThread; each status check holds it for its whole run.
	 */
	static final Object transactionLock = new Object();

	private static final Object serviceLock = new Object();

	/**
	 * Static, so the latest constructor call decides which callback every event reaches; when it
	 * is null, a charged event is still saved and checked but nobody is notified.
	 */
	static PaymentCallback listener;

	private DeviceParams settings;

	public static String accountName = null;
	public static String productName = null;
	static Long eventId = null;
	static String serverKey = null;

	private static String senderAddress = "sender@buyer.example";

	private static String receiverAddress = "receiver@merchant.example";

	static Context context;


	static Boolean confirmedFlag = null;
	static Boolean processingFlag = false;

	public PayPalEventHandler() {
	}

	/**
	 * Overwrites the static context and listener for all users of the class; only the settings
	 * field belongs to this instance.
	 */
	public PayPalEventHandler(Context context, PaymentCallback paymentCallback) {
		PayPalEventHandler.context = context;
		listener = paymentCallback;
		settings = new DeviceParams(context);
	}
	
	private static boolean paused = false;

	/**
	 * Takes a retried PayPal status answer, which has the payment status form.
	 */
	public final boolean processHttpCall(Context context, String url, String response, int notificationId) throws Exception {
		// Delegates to a new SmsPaymentSender and returns its result unchanged.
		return new SmsPaymentSender().processHttpCall(context, url, response, notificationId);
	}

	/**
	 * Only sets the static paused flag; the return value is always false.
	 */
	public static boolean pausePayPal() {
		paused = true;
		return false;
	}

	/**
	 * Returns true whenever intentAction is one of the two actions handled here, even if nothing
	 * was charged or the callback failed; any other action changes nothing and returns false.
	 */
	public static boolean handlePayPalEvent(Context context, String intentAction, Intent intent) {
		boolean result = false;
		// paypal payment event received
		if ("com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED".equals(intentAction)) {
			intent.getBooleanExtra("successful", false);
			intent.getStringExtra("description");
			String transactionId = intent.getStringExtra("payKey");
			// The info extra must be present, because its status is read below without a null
			// check and outside the try block.
			TransactionRecord parsedTransaction = (TransactionRecord) intent.getSerializableExtra("info");
			// The account name serves as meta info for storage, for the callback and for the
			// status check.
			String metaInfo = accountName;

			Log.w("MONETIZATION", "transactionId: " + transactionId);

			// if money was charged, store the transaction and inform the application
			if (parsedTransaction.status == PaymentStatus.MONEY_CHARGED) {
				Log.i("MONETIZATION", "paypal payment processed!");

				TransactionManager transactionManager = new TransactionManager(
						context,
						PaymentMethod.PAYPAL);

				parsedTransaction.expiry = transactionManager.saveTransaction(
						transactionId,
						metaInfo,
						serverKey,
						metaInfo);

				transactionManager.setMoneyCharged(transactionId);

				try {
					// The informed mark is written only after the callback returns normally; if
					// the listener is missing or throws, the transaction stays unmarked, while the
					// status check below still starts.
					if (listener != null) {
						listener.onPaymentResult(
								parsedTransaction.method, 
								parsedTransaction.status, 
								metaInfo);
						transactionManager.setApplicationInformed(transactionId, true, false);
					}
				} catch (Exception e) {
					Monetization.reportError(context, "tryToProcessPayPalMessage, onPurchaseEventReceive error: " + e.toString());
				}

				// start status check
				new PayPalCheckThread(
						context,
						transactionId,
						productName,
						metaInfo).start();
			}

			result = true;
		}
		// paypal payment confirmation event received
		else if ("com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT".equals(intentAction)) {
			intent.getBooleanExtra("successful", false);
			intent.getStringExtra("description");
			intent.getStringExtra("payKey");
			// In this branch the info extra is a PayPalInfo, as built by PayPalStatusChecker, not
			// a transaction record.
			PayPalInfo info = (PayPalInfo) intent.getSerializableExtra("info");

			Log.i("MONETIZATION", "paypal payment confirmed!");
			try {
				if (listener != null) {
					listener.onPaymentResult(
							info.paymentMethod, 
							info.paymentStatus, 
							info.metaInfo);

					Log.d("MONETIZATION", "application informed about payment state: " + info.paymentStatus);

					// Only a confirmed purchase sets the confirmation informed flag;
					// UNABLE_TO_RECEIVE_CONFIRM reaches the callback but leaves the stored
					// transaction unchanged.
					if (info.paymentStatus.equals(PaymentStatus.PURCHASE_CONFIRMED)) {
						TransactionManager transactionManager = new TransactionManager(
								context,
								PaymentMethod.PAYPAL);

						transactionManager.setApplicationInformed(info.transactionId, false, true);
					}
				}
			} catch (Exception e) {
				// A callback that throws is reported here and not rethrown, so the action still
				// returns true.
				Monetization.reportError(context, "on paypal server confirmation, onPurchaseEventReceive error: " + e.toString());
			}

			result = true;
		}

		return result;
	}
}
