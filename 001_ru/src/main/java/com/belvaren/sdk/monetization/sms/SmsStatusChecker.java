/*
 * Polls a sent SMS payment through the TransactionChecker hooks. prepare builds the status URL
 * once, isFinished fetches the result and handles "confirmed", and onFinished reports
 * UNABLE_TO_RECEIVE_CONFIRM. Every report is an SMS.CONFIRM_EVENT intent that starts
 * DonateDataService.
 */
package com.belvaren.sdk.monetization.sms;

import android.content.Context;
import android.content.Intent;

import com.belvaren.sdk.monetization.ConfirmEvent;
import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.encoding.Base64Encoder;
import com.belvaren.sdk.monetization.transaction.TransactionChecker;

/**
 * Asks the payment server for the status of a sent SMS payment until it is confirmed or the
 * polling time is over, and reports the outcome as SMS.CONFIRM_EVENT: a confirmed payment as
 * MONEY_CHARGED, then PURCHASE_CONFIRMED.
 */
public final class SmsStatusChecker extends TransactionChecker {

	/**
	 * Built by prepare and reused by every isFinished call.
	 */
	String requestUrl;
	String productName;
	String uuid;

	public SmsStatusChecker(Context context, String transactionId, String productName, String uuid) {
		super(context, transactionId);
		this.productName = productName;
		this.uuid = uuid;
	}

	@Override
	protected final void prepare() {
		DeviceParams settings = new DeviceParams(getContext());
		// product_name is sent as single-line Base64 so that it can sit in the query string, while
		// the other values are appended as they are. productName must not be null, or getBytes
		// throws.
		requestUrl = settings.getBaseUrl() + "/api1/billing/get_payment_status?event_id=" + getTransactionId()
				+ "&android_account=" + settings.getAccountNameOrDefault("")
				+ "&MNC=" + settings.getMobileNetworkCode()
				+ "&MCC=" + settings.getMobileCountryCode()
				+ "&imei=" + settings.getDeviceId2()
				+ "&product_name=" + Base64Encoder.encode(productName.getBytes());
	}

	@Override
	protected final boolean isFinished() {
		String result = fetchResultFromHttp(getTransactionId(), requestUrl, getRequestId(), SmsPaymentSender.class);
		if ("confirmed".equals(result)) {
			// Storage is updated before the events go out, so a listener reacting to MONEY_CHARGED
			// finds the row already marked as charged and as informed on both servers.
			TransactionManager trMan = new TransactionManager(getContext(), PaymentMethod.SMS);
			trMan.setMoneyCharged(getTransactionId());
			trMan.setServerInformed(getTransactionId(), true);
			confirm(PaymentStatus.MONEY_CHARGED);
			confirm(PaymentStatus.PURCHASE_CONFIRMED);
			return true;
		}
		// Any result other than "confirmed", including null, returns false.
		return false;
	}

	@Override
	protected final void onFinished() {
		confirm(PaymentStatus.UNABLE_TO_RECEIVE_CONFIRM);
	}

	/**
	 * Each call builds a new ConfirmEvent with this transaction's uuid, its id as metaInfo and the
	 * product name; DonateDataService passes only method, status and uuid on to its listener.
	 */
	private void confirm(PaymentStatus status) {
		ConfirmEvent info = new ConfirmEvent();
		info.method = PaymentMethod.SMS;
		info.status = status;
		info.uuid = uuid;
		info.metaInfo = getTransactionId();
		info.productName = productName;
		Intent intent = new Intent(DonateDataService.CONFIRM_EVENT);
		intent.setClass(getContext(), DonateDataService.class);
		intent.putExtra("info", info);
		getContext().startService(intent);
	}
}
