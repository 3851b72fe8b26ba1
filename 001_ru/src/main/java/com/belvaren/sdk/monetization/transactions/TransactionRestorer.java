/*
 * Downloads the device's transaction list from the monetization server once and merges it into
 * local storage. restoreTransactionsFromServer builds a query from phone number, account, device
 * id and promotion id, then reads the JSON answer. It inserts unknown transactions as charged and
 * server-informed, and only sets flags on known ones. A PreferenceStore flag is set once every
 * item has been processed. An early return or an exception leaves it unset, so the next call tries
 * again, and that call finds the rows already inserted and updates them instead of duplicating
 * them.
 */
package com.belvaren.sdk.monetization.transactions;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.HttpReader;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.util.PreferenceStore;
import com.belvaren.sdk.monetization.errors.PromotionException;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/** restores transactions from server and inserts to database
 * if you will call restoreTransactionsFromServer constantly
 * it will restore transactions from server only once
 * 
 *
 */
public final class TransactionRestorer {
	final String transactionListUrl = "/api1/transaction_list/get_transactions?"; 
	
	private final Context context;
	
	public TransactionRestorer(Context context) {
		this.context = context;
	}

	public final void restoreTransactionsFromServer() {

		// Declared outside the try so the error report can name the index of the failing item.
		int i = 0;

		PreferenceStore flagStore = new PreferenceStore(context);

		// Once the flag is set, later calls do nothing, even if the server's list has changed.
		if (flagStore.getBoolean("transaction_list_got_from_the_server", Boolean.FALSE)) {
			Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored");
		} else {

			DeviceParams settings = new DeviceParams(context);

			String url = settings.getBaseUrl() + transactionListUrl;

			// Each optional parameter is added only when it is non-null and not blank.
			String phoneNumber = settings.getPhoneNumber();
			if (phoneNumber != null && !"".equals(phoneNumber.trim()))
				url += "&phone_number=" + Uri.encode(phoneNumber);

			String accountName = settings.getAccountNameOrDefault(null);
			if (accountName != null && !"".equals(accountName.trim()))
				url += "&account=" + Uri.encode(accountName);

			String imei = settings.getDeviceId2();
			if (imei != null && !"".equals(imei.trim()))
				url += "&imei=" + imei;

			// The promotion id is required: without it the method returns before any request is
			// made and leaves the flag unset.
			try {
				url += "&promotion=" + settings.getPromotionId();
			} catch (PromotionException e) {
				Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
				return;
			}

			Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + url);

			// Item count for the error report; it stays 0 if the failure happens before the array
			// is read.
			int length1 = 0;
			try {
				String monResult = new HttpReader(). readHttpContent(url);

				if (monResult == null)
					return;

				JSONObject monJson = new JSONObject(monResult);

				// The answer must carry an error field equal to Integer 0; any other value or type
				// returns without touching storage or the flag, and a missing field throws
				// JSONException, which is reported.
				if (!Integer.valueOf(0).equals(monJson.get("error"))) {
					return;
				}

				JSONArray monArray = monJson.getJSONArray("transactions");

				length1 = monArray.length();
				if (monArray.length() > 0)
					for (i = 0; i < monArray.length(); i++) {
						JSONObject item = monArray.getJSONObject(i);

						String transactionId = item.getString("transaction_id");
						int paymentMethodId = item.getInt("payment_method");
						// Server ids are one-based, so 1 selects values()[0]; 0, or an id past the
						// enum's size, throws and aborts the rest of the list.
						PaymentMethod paymentMethod = PaymentMethod.values()[paymentMethodId - 1];
						String metaInfo = item.getString("meta_info");
						String productName = item.getString("product_name");
						// Must match yyyy-MM-dd HH:mm:ss for the parse below, or the loop aborts
						// with a ParseException.
						String eventDateString = item.getString("event_date");
						boolean applicationServerInformed = item.getBoolean("app_server_informed");

						TransactionStorage storage = new TransactionStorage(context);
						TransactionRecord rec = storage.findByTransactionId(transactionId);

						// Unknown ids are inserted as charged and monetization-server informed,
						// with the server's application flag and date.
						if (rec == null) {
							storage.insertTransaction(
									paymentMethod,
									transactionId,
									productName,
									metaInfo, 
									true, // moneyCharged 
									true, // monetization server informed
									applicationServerInformed, 
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDateString));

							Log.d("MONETIZATION", "insert transaction from server with id "
									+ transactionId);
						} else {
							long rowId = rec.getRowId();

							// A known record always gets the monetization flag, and gets the
							// application flag only when the server reports it; no flag is ever
							// cleared here.
							storage.markMonetizationServerInformed(rowId);

							if (applicationServerInformed == true) {
								storage.markApplicationServerInformed(rowId);
							}

							Log.d("MONETIZATION", "updated transaction from server with id "
									+ transactionId);
						}
					}

				// Reached only when every item was processed without throwing.
				flagStore.setFlag("transaction_list_got_from_the_server");
			} catch (Exception e) {
				// The report gives the position, for example i=3 of 10 when the fourth of ten
				// items fails; the items before it stay stored.
				Monetization.reportErrorWithCause(
						context,
                        "restoreTransactionsFromServer exception: " + e.toString()
								+ " for i=" + i + " of " + length1, e);
			}
		}
	}
}
