/*
 * Polls a transaction's status until a subclass reports success, a deadline passes or a retry
 * limit is reached. checkTransaction calls prepare once, looks up the stored row id as requestId,
 * then calls isFinished about every POLL_INTERVAL_MILLIS for up to POLL_DURATION_MILLIS. A true
 * result returns at once. Otherwise the loop ends and onFinished runs. fetchResultFromHttp is a
 * helper that subclasses can use to read a "result" field from a server reply.
 */
package com.belvaren.sdk.monetization.transaction;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.MonetizationFlags;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.asynchttp.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.util.EventLogger;
import com.belvaren.sdk.monetization.transactions.TransactionStorage;

import org.json.JSONObject;

public abstract class TransactionChecker {
	/**
	 * Ten minutes, which exceeds the three-minute poll window, so a single request can outlast the
	 * loop's deadline.
	 */
	public static long HTTP_TIMEOUT_MILLIS = 10 * 60 * 1000L;
	public static long POLL_INTERVAL_MILLIS = 10 * 1000L;
	public static long POLL_DURATION_MILLIS = 3 * 60 * 1000L;
	/**
	 * Zero means no count limit, so only the time limit applies.
	 */
	public static int retryCount = 0;
	/**
	 * 180000 / 10000 = 18 tries with the default values; computed once when the class loads.
	 */
	public static int maxNumberOfHttpRequestTries = (int) (POLL_DURATION_MILLIS / POLL_INTERVAL_MILLIS);

	private Context context;
	private String transactionId;
	private Integer requestId;


	public TransactionChecker(Context context, String transactionId) {
		this.context = context;
		this.transactionId = transactionId;
	}

	protected void prepare() {
	}

	protected boolean isFinished() {
		return false;
	}

	protected void onFinished() {
	}

	/**
	 * Returns null when the request throws, "" when the reply is not JSON or has no "result"
	 * string, and the lowercased result otherwise; for example, {"result":"Confirmed"} yields
	 * "confirmed".
	 */
	protected final String fetchResultFromHttp(String transactionId,
											   String serviceURL, int requestId,
											   @SuppressWarnings("rawtypes") Class eventReceiver) {
		Log.d("MONETIZATION", "getSmsResultFromHttp for " + transactionId);
		String response;
		try {
			AsyncHttpTaskManager httpManager = AsyncHttpTaskManager
					.getInstance(context);
			response = httpManager.getUrlDirectly(context, serviceURL,
					eventReceiver, requestId, HTTP_TIMEOUT_MILLIS);
			Log.d("MONETIZATION",
					"TransactionInfoGetterForSms.getSmsResultFromHttp received "
							+ response);
		} catch (Exception e) {
			Log.e("MONETIZATION",
					"Donate Data Service: getSmsResultFromHttp error: "
							+ e.toString());
			EventLogger.log(
					context,
					PaymentMethod.SMS,
					transactionId,
					"TransactionInfoGetterForSms: getSmsResultFromHttp error: "
							+ e.toString(), true);
			return null;
		}
		String result = "";
		try {
			JSONObject jsonObject = new JSONObject(response);
			result = jsonObject.getString("result").toString();
		} catch (Exception e) {
			Log.e("MONETIZATION",
					"Donate Data Service: getSmsResultFromHttp get JSON object error: "
							+ e.toString());
			EventLogger
					.log(context,
							PaymentMethod.SMS,
							transactionId,
							"Donate Data Service: getSmsResultFromHttp get JSON object error: "
									+ e.toString(), true);

		}
		String smsResult = result.toLowerCase();

		if (result.toLowerCase().equals("confirmed")) {
			EventLogger.log(context, PaymentMethod.SMS, transactionId,
					" http: confirmed ", false);
		} else {
			Log.d("MONETIZATION", "received answer: " + result.toLowerCase());
		}

		return smsResult;
	}

	public final void checkTransaction() {
		if (MonetizationFlags.mockMode) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		prepare();

		long timeStart = System.currentTimeMillis();
		long timeEnd = timeStart + POLL_DURATION_MILLIS;

		// Copied so each run counts down its own limit without changing the shared static.
		int retryCountTemp = retryCount;

		TransactionStorage storage = new TransactionStorage(context);
		// The row id stored for this transaction becomes requestId, exposed through getRequestId.
		requestId = storage.findByTransactionId(transactionId).getRowId();

		while (System.currentTimeMillis() < timeEnd) {

			// An early return skips onFinished, so onFinished runs only when the poll ends without
			// success.
			if (isFinished()) {
				return;
			}

			long timeNotToSleep = (System.currentTimeMillis() - timeStart);
			// timeStart is reset after every wait, so the wait fills out the interval after
			// isFinished: a 4 s call leads to a 6 s sleep, and a 12 s call gives a negative value
			// and no sleep.
			long timeToSleep = POLL_INTERVAL_MILLIS - timeNotToSleep;
			Log.d("MONETIZATION", "checkTransactionByHttp: timeToSleep = "
					+ timeToSleep);
			if (timeToSleep > 0) {
				try {
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
				}
			}
			timeStart = System.currentTimeMillis();
			// With retryCount 3 the copy goes 3→2→1→0, so the loop breaks after the third
			// unsuccessful isFinished call even if time remains.
			if (retryCountTemp > 0) {
				retryCountTemp--;
				if (retryCountTemp <= 0) {
					break;
				}
			}
		}

		onFinished();
	}

	public final Context getContext() {
		return context;
	}

	public final String getTransactionId() {
		return transactionId;
	}

	public final Integer getRequestId() {
		return requestId;
	}

}
