/*
 * A TransactionChecker subclass that asks the monetization server for a PayPal transaction's
 * payment status. prepare builds the status URL from device settings. isFinished fetches one
 * answer and either confirms the purchase, or records the waiting state and schedules another HTTP
 * attempt. onFinished reports that no confirmation arrived. Both the confirmation and that report
 * reach the application by starting BillingService with the PAYPAL.CONFIRM_EVENT action, the same
 * action that PayPalEventHandler.handlePayPalEvent handles.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.asynchttp.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.encoding.Base64Encoder;
import com.belvaren.sdk.monetization.util.EventLogger;
import com.belvaren.sdk.monetization.sms.SmsPaymentSender;
import com.belvaren.sdk.monetization.transaction.TransactionChecker;

public final class PayPalStatusChecker extends TransactionChecker {

	/**
	 * Stays null until prepare builds it; then it is reused for the first fetch and for every
	 * rescheduled attempt.
	 */
	String requestUrl = null;

	String productName;

	String metaInfo;

	public PayPalStatusChecker(Context context, String transactionId, String productName, String metaInfo) {
		super(context, transactionId);
		this.metaInfo = metaInfo;
		this.productName = productName;
		Log.d("MONETIZATION", "TransactionInfoGetterForPaypal constructor");
	}

	@Override
	protected final void prepare() {
		DeviceParams settings = new DeviceParams(getContext());

		String accountName = settings.getAccountNameOrDefault("");
		settings.getDeviceId2();
		requestUrl = settings.getBaseUrl();
		// The transaction id travels as the event_id query parameter, appended to the base URL
		// that DeviceParams supplies.
		requestUrl += "/api1/billing/get_payment_status?event_id=" + getTransactionId();
		requestUrl += "&android_account=" + accountName;
		requestUrl += "&MNC=" + settings.getMobileNetworkCode();
		requestUrl += "&MCC=" + settings.getMobileCountryCode();
		requestUrl += "&imei=" + settings.getDeviceId2();
		// A null, empty or whitespace-only product name leaves the parameter out; otherwise the
		// name's bytes in the platform default charset are Base64 encoded.
		if (productName != null && productName.trim().length() > 0) {
			requestUrl += "&product_name=" + Base64Encoder.encode(productName.getBytes());
		}
	}

	@Override
	protected final boolean isFinished() {

		boolean finished = false;

		Log.d("MONETIZATION", "calling http checking for paypal: " + getTransactionId());

		// One HTTP round trip; the answer is compared only against the literal strings confirmed,
		// waiting and nothing.
		String paypalVerification = fetchResultFromHttp(
				getTransactionId(),
				requestUrl,
				getRequestId(),
				PayPalEventHandler.class);

		// On confirmed, the application is told through BillingService, the server-informed mark
		// is set to true, and the method returns true.
		if ("confirmed".equals(paypalVerification)) {
			Log.i("MONETIZATION", "checkTransactionByHttp: received ok for http (paypal)");

			Context context = getContext();
			String transactionId = getTransactionId();

			PayPalInfo info = new PayPalInfo();
			info.paymentMethod = PaymentMethod.PAYPAL;
			info.paymentStatus = PaymentStatus.PURCHASE_CONFIRMED;
			info.transactionId = transactionId;
			info.metaInfo = metaInfo;

			final Intent intent = new Intent("com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT");
			intent.setClass(context, BillingService.class);
			intent.putExtra("info", info);

			// The intent names BillingService explicitly, and the PayPalInfo travels serialized in
			// the info extra.
			context.startService(intent);

			TransactionManager transactionManager = new TransactionManager(
					context, 
					PaymentMethod.PAYPAL);

			transactionManager.setServerInformed(transactionId, true);

			finished = true;

			EventLogger.log(
					getContext(), 
					PaymentMethod.PAYPAL, 
					getTransactionId(),
					" paypal confirmed by http: " + paypalVerification,
					false);
		} else {
			// A waiting answer sets the server-informed mark to false, while nothing, null or any
			// other answer changes no record; every answer other than confirmed then schedules a
			// retry, registered with SmsPaymentSender.class and capped at
			// maxNumberOfHttpRequestTries, and returns false.
			if ("waiting".equals(paypalVerification)) {
            	TransactionManager transactionManager = new TransactionManager(
            			getContext(), 
            			PaymentMethod.PAYPAL);

            	transactionManager.setServerInformed(getTransactionId(), false);
			} else if ("nothing".equals(paypalVerification)) {
				// nothing to update
			}

			// schedule another http check
			AsyncHttpTaskManager.getInstance(getContext()).scheduleTask(
					getContext(),
					requestUrl,
					getRequestId(),
					SmsPaymentSender.class,
					maxNumberOfHttpRequestTries);
		}

		return finished;
	}

    /**
     * Sends the same explicit CONFIRM_EVENT intent that a confirmation sends, but with
     * UNABLE_TO_RECEIVE_CONFIRM, so handlePayPalEvent passes the failure to the callback without
     * marking the stored transaction.
     */
    @Override
    protected final void onFinished() {
        // inform the application that no confirmation was received
        PayPalInfo info = new PayPalInfo();
        info.paymentMethod = PaymentMethod.PAYPAL;
        info.paymentStatus = PaymentStatus.UNABLE_TO_RECEIVE_CONFIRM;
        info.transactionId = getTransactionId();
        info.metaInfo = metaInfo;

        final Intent intent = new Intent("com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT");
        intent.setClass(getContext(), BillingService.class);
        intent.putExtra("info", info);

        getContext().startService(intent);
    }
}
