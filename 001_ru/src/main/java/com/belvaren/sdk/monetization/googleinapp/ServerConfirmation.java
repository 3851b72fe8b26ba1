/*
 * Confirms a Google in-app purchase with the SDK server through TransactionChecker's polling loop.
 * prepare builds one notification URL from the purchase receipt, device parameters and promotion
 * id. Each isFinished call sends that URL and interprets the quoted JSON answer. Only "confirmed"
 * ends the poll early, marking the transaction server-informed and handing the purchase to
 * BillingService. If the poll times out, onFinished sends the purchase to BillingService with
 * status UNABLE_TO_RECEIVE_CONFIRM.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.TransactionRecord;
import com.belvaren.sdk.monetization.asynchttp.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.encoding.Base64Encoder;
import com.belvaren.sdk.monetization.util.EventLogger;
import com.belvaren.sdk.monetization.transaction.TransactionChecker;

public final class ServerConfirmation extends TransactionChecker {
	TransactionRecord purchase;
	String testTransactionId;
	String promotionId;
	String notificationUrl;

	public ServerConfirmation(Context context, TransactionRecord purchase,
							  String testTransactionId, String promotionId) {
		super(context, purchase.metaInfo);
		this.purchase = purchase;
		this.testTransactionId = testTransactionId;
		this.promotionId = promotionId;
	}

	private boolean notifyServer(String serviceURL) {
		Intent intent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");
		intent.setClass(getContext(), BillingService.class);
		try {
			// The expiry value stored in onPurchaseEvent doubles as the HTTP request id; -1 when
			// the purchase has none.
			int requestId = -1;
			if (purchase.expiry != null) {
				requestId = purchase.expiry.intValue();
			}
			String response = null;
			try {
				// checking payments on the server side
				AsyncHttpTaskManager httpManager = AsyncHttpTaskManager
						.getInstance(getContext());
				// A failed request is only logged, which leaves response null and sends it to the
				// final branch, where a retry is scheduled.
				response = httpManager.getUrlDirectly(getContext(), serviceURL,
						GoogleInAppManager.class, requestId, HTTP_TIMEOUT_MILLIS);
			} catch (Exception e1) {
				Log.w("MONETIZATION",
						"tryToInformServer (google) error: " + e1.toString());
			}

			TransactionManager trMan = new TransactionManager(getContext(),
					PaymentMethod.GOOGLE_APP_IN);

			// Compared as the raw body, so the answer must be the quoted JSON string.
			if ("\"confirmed\"".equals(response)) {
				EventLogger.log(getContext(), PaymentMethod.GOOGLE_APP_IN,
						purchase.metaInfo,
						"ServerConfirmationThread received answer: "
								+ response, false);
				intent.putExtra("successful", true);
				trMan.setServerInformed(purchase.metaInfo, true);
				intent.putExtra("info", purchase);
				getContext().startService(intent);
				// Returning true makes checkTransaction return without calling onFinished.
				return true;
			} else if ("\"fraud\"".equals(response)) {
				intent.putExtra("false", true);
				intent.putExtra("description", "FRAUD");
			} else if ("\"unavailable_app_server\"".equals(response)) {
				// should repeat request
				EventLogger.log(getContext(), PaymentMethod.GOOGLE_APP_IN,
						purchase.metaInfo,
						"ServerConfirmationThread received answer: "
								+ response, false);
				intent.putExtra("false", true);
				intent.putExtra("description", "Invalid server answer: "
						+ response);
				AsyncHttpTaskManager httpManager = AsyncHttpTaskManager
						.getInstance(getContext());
				// The request is queued for a later retry with GoogleInAppManager as receiver,
				// whose processHttpCall reads the transaction_id parameter that prepare puts in
				// the URL.
				httpManager.scheduleTask(getContext(), serviceURL, requestId,
						GoogleInAppManager.class, HTTP_TIMEOUT_MILLIS);
				// Clears the server-informed flag so the transaction is stored as unconfirmed.
				trMan.setServerInformed(purchase.metaInfo, false);
			} else {
				// in other cases try to send confirmation later
				AsyncHttpTaskManager httpManager = AsyncHttpTaskManager
						.getInstance(getContext());
				// Covers any other answer, including null from a failed request: the retry is
				// queued, but the stored flags stay unchanged.
				httpManager.scheduleTask(getContext(), serviceURL, requestId,
						GoogleInAppManager.class, HTTP_TIMEOUT_MILLIS);
			}
		} catch (Exception e) {
			Monetization.reportErrorWithCause(getContext(),
					"ServerConfirmationThread error: " + e, e);
		}

		return false;
	}

	@Override
	protected final void prepare() {
		DeviceParams params = new DeviceParams(getContext());
		// The purchase description is sent as signed_data and the receipt as signature, both
		// Base64-encoded from the platform default charset's bytes.
		String signedData = Base64Encoder.encode(purchase.description.getBytes());
		String signature = Base64Encoder.encode(purchase.receipt.getBytes());
		String account = params.getAccountNameOrDefault("");
		// A null test id is sent as the encoding of an empty string, so the parameter is always
		// present.
		String encodedTestMetaInfo = Base64Encoder.encode((testTransactionId != null ? testTransactionId : "").getBytes());
		String baseUrl = Monetization.getBaseUrl();
		notificationUrl = baseUrl + "/api1/notifier/in_app_notification?transaction_id="
				+ purchase.metaInfo + "&signature=" + signature
				+ "&signed_data=" + signedData
				+ "&promotion_id=" + this.promotionId + "&imei="
				+ params.getDeviceId2() + "&phone_number="
				+ params.getPhoneNumber() + "&mcc="
				+ params.getMobileCountryCode() + "&android_account=" + account + "&mnc="
				+ params.getMobileNetworkCode() + "&encoded_test_meta_info=" + encodedTestMetaInfo;
		// Blank order ids, such as "  ", are left out; otherwise the Base64 order id is sent under
		// the product_name key.
		if (purchase.orderId != null && purchase.orderId.trim().length() > 0) {
			String encoded = Base64Encoder.encode(purchase.orderId.getBytes());
			notificationUrl += "&product_name=" + encoded;
		}
	}

	@Override
	protected final boolean isFinished() {
		// Each poll performs a full server round trip with the URL built once in prepare.
		return notifyServer(notificationUrl);
	}

	@Override
	protected final void onFinished() {
		// impossible to obtain confirmation
		Intent intent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");
		intent.setClass(getContext(), BillingService.class);
		// The status is overwritten on the shared record before it is sent, so holders of the same
		// object also see UNABLE_TO_RECEIVE_CONFIRM.
		purchase.status = PaymentStatus.UNABLE_TO_RECEIVE_CONFIRM;
		intent.putExtra("info", purchase);
		getContext().startService(intent);
	}
}
