/*
 * Reads and writes rows of the transaction_list table through TransactionStorageSqlHelper. Every
 * operation synchronizes on the TransactionStorage class object, opens a helper, works on the
 * helper's static database, and closes it again in a finally block. That database is one static
 * handle that close releases and nulls. The shared lock keeps one caller from closing it while
 * another is still using it. Boolean columns are written from Java booleans and read back by
 * testing whether the stored integer is greater than zero.
 */
package com.belvaren.sdk.monetization.transactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;

import java.util.Date;

public class TransactionStorage {

	Context context;

	public TransactionStorage(Context context) {
		// A null context fails here, when the object is built, instead of later when the database
		// is opened.
		if (context == null)
			throw new RuntimeException("TransactionStorageDbAdapter constructor received null instead of context");
		this.context = context;
	}

	/**
	 * A class-wide monitor, so every instance serializes its database work on the same lock.
	 */
	static final Class lock = TransactionStorage.class;

	/**
	 * Set by openDatabase and cleared by closeDatabase; null outside an operation.
	 */
	TransactionStorageSqlHelper helper;

	private void openDatabase() {
		if (context == null)
			throw new RuntimeException("TransactionStorageDbAdapter received null instead of context");

		helper = new TransactionStorageSqlHelper(context);
	}

	/**
	 * Sets one boolean column to true on the row whose id equals rowId; nothing here clears a
	 * flag, and an unknown rowId updates no row.
	 */
	private void setFlag(long rowId, String fieldName) {
		synchronized (lock) {
			openDatabase();
			try {
				/*
				 * the where clause takes its arguments from the array: the system replaces
				 * the "?" with the value passed in via the array, but as a string (so don't add quotes)
				 */
				ContentValues updateValues = new ContentValues();
				updateValues.put(fieldName, true);

				TransactionStorageSqlHelper.getDatabase().update("transaction_list", updateValues, TransactionStorageSqlHelper.Columns.ID + "=?", new String[] { Long.toString(rowId) });
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Releases the static database through the helper; it must pair with each openDatabase while
	 * the lock is held.
	 */
	private void closeDatabase() {
		helper.close();
		helper = null;
	}

	/**
	 * Inserts a new row and returns its row id; both android application informed flags always
	 * start false, while the other three flags come from the arguments.
	 */
	public final long insertTransaction(
			PaymentMethod method,
			String transactionId, 
			String productName, 
			String metaInfo, 
			boolean moneyCharged,
			boolean monetizationServerInformed, 
			boolean applicationServerInformed, 
			Date eventDate)	{

		synchronized (lock) {
			openDatabase();
			try {
				ContentValues updateValues = new ContentValues();

				// Stores the zero-based ordinal, which findByTransactionId maps back with
				// values(); the server list uses one-based ids instead.
				updateValues.put("payment_method", method.ordinal());
				updateValues.put("transaction_id", transactionId);
				updateValues.put("money_charged", moneyCharged);
				updateValues.put("meta_info", metaInfo);
				updateValues.put("application_server_informed", applicationServerInformed);
				updateValues.put("monetization_server_informed", monetizationServerInformed);
				updateValues.put("product_name", productName);
				updateValues.put("android_application_informed_about_money_charged", false);
				updateValues.put("android_application_informed_about_confirmation", false);

				// A null date stores the current time; the toGMTString text is what
				// findByTransactionId later parses with Date.parse.
				Date toWriteDate = (eventDate == null) ? new Date() : eventDate;
				updateValues.put("event_date", toWriteDate.toGMTString());

				// Throws SQLException instead of returning -1 when the insert fails; the table
				// does not reject duplicate transaction ids.
				return TransactionStorageSqlHelper.getDatabase().insertOrThrow("transaction_list", null, updateValues);
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * returns the stored transaction with the given id,
	 * or null if there is none
	 */
	public final TransactionRecord findByTransactionId(String transactionId) {

		synchronized (lock) {
			openDatabase();
			try {
				Cursor c = TransactionStorageSqlHelper
						.getDatabase()
						.rawQuery(
								"SELECT * FROM transaction_list WHERE transaction_id = ?",
								new String[]{transactionId});
				try {
					// Duplicates are reported but not fatal: the first row the cursor returns is
					// used.
					if (c.getCount() > 1) {
						Monetization.reportError(context, "findByTransactionId for "
								+ transactionId + " found more than one record");
					}

					if (c.getCount() > 0) {
						c.moveToFirst();
						TransactionRecord rec = new TransactionRecord();
						rec.setRowId(c.getInt(c.getColumnIndex("id")));

						PaymentState state = rec.getDetails();

						// The column holds the ordinal, so values()[n] restores the method.
						state.setMethod(
								PaymentMethod.values()[c.getInt(c.getColumnIndex(TransactionStorageSqlHelper.Columns.PAYMENT_METHOD))]);

						state.setProductName(c.getString(c.getColumnIndex(TransactionStorageSqlHelper.Columns.PRODUCT_NAME)));

						// meta_info fills both the uuid and the meta info of the state.
						state.setUuid(c.getString(c.getColumnIndex(TransactionStorageSqlHelper.Columns.META_INFO)));

						// The setters take the flags in this mapping: cancelled from informed
						// about money charged, paid from informed about confirmation, confirmed
						// from monetization server informed, sent from application server
						// informed, and refunded from money_charged.
						state.setCancelled(
								c.getInt(
										c.getColumnIndex(
												TransactionStorageSqlHelper
														.Columns
														.ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED)) > 0);

						state.setPaid(
								c.getInt(
										c.getColumnIndex(
												TransactionStorageSqlHelper.Columns
														.ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION)) > 0);

						state.setConfirmed(
								c.getInt(
										c.getColumnIndex(
												TransactionStorageSqlHelper.Columns
														.MONETIZATION_SERVER_INFORMED)) > 0);

						state.setSent(
								c.getInt(
										c.getColumnIndex(
												TransactionStorageSqlHelper.Columns
														.APPLICATION_SERVER_INFORMED)) > 0);

						state.setMetaInfo(c.getString(c.getColumnIndex(TransactionStorageSqlHelper.Columns.META_INFO)));

						String createdDateString = c.getString(c.getColumnIndex("event_date"));

						// Date.parse reads the toGMTString text written by insertTransaction; an
						// unparsable value throws IllegalArgumentException.
						state.setCreatedDate(
								new Date(Date.parse(createdDateString)));

						state.setRefunded(
								c.getInt(
										c.getColumnIndex(
												TransactionStorageSqlHelper.Columns.MONEY_CHARGED)) <= 0 ? false : true);

						return rec;
					}

					return null;
				} finally {
					// The cursor is closed here, before the outer finally closes the database it
					// reads from.
					if (c != null && c.isClosed() == false)
						c.close();
				}
			} finally {
				closeDatabase();
			}
		}
	}

	public final void markMoneyCharged(int p_recordId) {
		setFlag(p_recordId, TransactionStorageSqlHelper.Columns.MONEY_CHARGED);
	}

	/**
	 * Each true argument runs its own locked open, update and close cycle; when both are false,
	 * nothing is written.
	 */
	public final void markInformed(int p_recordId, boolean p_toSaleListener, boolean p_toPaidListener) {
		if (p_toSaleListener)
			setFlag(p_recordId, TransactionStorageSqlHelper.Columns.ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED);
		if (p_toPaidListener)
			setFlag(p_recordId, TransactionStorageSqlHelper.Columns.ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION);
	}

	public final void markMonetizationServerInformed(long p_recordId) {
		setFlag(p_recordId, TransactionStorageSqlHelper.Columns.MONETIZATION_SERVER_INFORMED);
	}

	public final void markApplicationServerInformed(long p_recordId) {
        
		setFlag(p_recordId, TransactionStorageSqlHelper.Columns.APPLICATION_SERVER_INFORMED);
	}
}
