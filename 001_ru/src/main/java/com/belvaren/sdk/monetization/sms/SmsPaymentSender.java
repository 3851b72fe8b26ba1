package com.belvaren.sdk.monetization.sms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.PaymentCallback;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.TransactionManager;
import com.belvaren.sdk.monetization.errors.MonetizationException;
import com.belvaren.sdk.monetization.storage.TariffDatabase;
import com.belvaren.sdk.monetization.util.EventLogger;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Pays a tariff by SMS through DonateDataService. Also the HTTP worker for payment status answers
 * that the background retry delivers.
 */
public final class SmsPaymentSender {

	private Context context;

	public SmsPaymentSender() {
	}

	public SmsPaymentSender(Context context, PaymentCallback callback) {
		this.context = context;
		DonateDataService.setListener(callback);
	}

	public final void removeListener(PaymentCallback callback) {
		DonateDataService.removeListener(callback);
	}

	/**
	 * Returns the new transaction id, which the SMS carries to the payment server. Throws when the
	 * tariff has no SMS for this amount.
	 */
	public final String sendPaymentSms(String tariffName, Integer quantity, String uuid) throws MonetizationException {
		TariffDatabase database = new TariffDatabase(context);
		ContentValues payload;
		try {
			payload = database.findSms(tariffName, quantity);
		} finally {
			database.close();
		}
		if (payload == null) {
			throw new MonetizationException("No SMS for tariff " + tariffName + " and amount " + quantity);
		}
		String transactionId = UUID.randomUUID().toString();
		payload.put("sms_text", payload.getAsString("sms_text") + " " + transactionId);
		payload.put("uuid", uuid);
		payload.put("meta_info", transactionId);
		payload.put("product_name", tariffName);

		Intent intent = new Intent(DonateDataService.SEND_SMS_EVENT);
		intent.setClass(context, DonateDataService.class);
		intent.putExtra("payload", payload);
		context.startService(intent);
		return transactionId;
	}

	/**
	 * Takes a retried payment status answer ({"result": ...}) for the transaction named by the
	 * url's event_id: "confirmed" or "waiting" mean that the payment server has it.
	 */
	public final boolean processHttpCall(Context context, String url, String response, int notificationId) throws Exception {
		String transactionId = Uri.parse(url).getQueryParameter("event_id");
		String result = new JSONObject(response).getString("result").toLowerCase();
		EventLogger.log(context, PaymentMethod.SMS, transactionId, "payment status by retry: " + result, false);
		boolean confirmed = "confirmed".equals(result);
		if (confirmed || "waiting".equals(result)) {
			new TransactionManager(context, PaymentMethod.SMS).setServerInformed(transactionId, confirmed);
		}
		return confirmed;
	}
}
