/*
 * Creates and opens the SQLite file that holds transaction_list. All helper instances share one
 * static SQLiteDatabase. The constructor opens it only when none is open, and close releases and
 * nulls it, so the next constructor opens it again. Opening runs onCreate or onUpgrade as
 * SQLiteOpenHelper decides, and both end in the version 9 table creation.
 */
package com.belvaren.sdk.monetization.transactions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class TransactionStorageSqlHelper extends SQLiteOpenHelper {

	private static String databasePath = "/data/data/com.belvaren.sdk.monetization/databases/";
	private static String databaseName = "transaction_storage.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files.
	 */
	private static final int databaseVersion = 9;

	/**
	 * Static, so it outlives any single helper; TransactionStorage reaches it through getDatabase
	 * between the constructor and close.
	 */
	protected static SQLiteDatabase database;

	static SQLiteDatabase getDatabase() {
		return TransactionStorageSqlHelper.database;
	}

	public TransactionStorageSqlHelper(final Context context) {
		super(context, TransactionStorageSqlHelper.databaseName, null, TransactionStorageSqlHelper.databaseVersion);

		context_ = context;

		// A helper created while the database is already open reuses it instead of opening
		// another.
		if (TransactionStorageSqlHelper.database == null) {
			TransactionStorageSqlHelper.database = getWritableDatabase();
		}
	}

	@Override
	public final void close() {
		if (TransactionStorageSqlHelper.database != null) {
			TransactionStorageSqlHelper.database.close();
			TransactionStorageSqlHelper.database = null;
		}

		super.close();
	}

	@Override
	public final void onCreate(SQLiteDatabase p_db) {
		// A new file is treated as an upgrade from version 0, so installing and upgrading share
		// one path.
		onUpgrade(p_db, 0, TransactionStorageSqlHelper.databaseVersion);
	}

	/**
	 * Used to install the database
	 * */
	@Override
	public final void onUpgrade(final SQLiteDatabase p_db, int p_oldVersion, int p_newVersion) {
		Log.i("MONETIZATION", "TransactionStorageSQLHelper.onUpgrade: oldVersion: " + p_oldVersion + ", newVersion=" + p_newVersion);

		// Every version below 9, including 0 for a new file, gets the table created.
		if (p_oldVersion < 9) {
			upgradeToVersion9(p_db);
		}
	}

	/**
	 * Version 9 of the database creates the transaction_list table
	 * @param p_db
	 */
	private void upgradeToVersion9(final SQLiteDatabase p_db) {
		String sqlString =
				"CREATE TABLE transaction_list "
						+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, "
						// integer
						+ " payment_method INTEGER, "
						+ " meta_info TEXT, "
						+ " transaction_id TEXT, "
						// boolean
						+ " money_charged INTEGER, "
						// boolean
						+ " monetization_server_informed INTEGER, "
						// boolean
						+ " application_server_informed INTEGER,"
						+ " product_name TEXT,"
						// boolean
						+ " android_application_informed_about_money_charged INTEGER,"
						// boolean
						+ " android_application_informed_about_confirmation INTEGER, "
						// text field
						+ " event_date TEXT"
						+ ")";

		Log.d("MONETIZATION", "TransactionStorageSQLHelper, upgradeToVersion9: " + sqlString);

		p_db.execSQL(sqlString);
	}

	private final Context context_;

	/**
	 * These names must match the columns created in upgradeToVersion9, since TransactionStorage
	 * builds its queries and reads its cursors with them.
	 */
	static final class Columns {
		public static final String ID = "id";
		public static final String PAYMENT_METHOD = "payment_method";
		public static final String META_INFO = "meta_info";
		public static final String TRANSACTION_ID = "transaction_id";
		public static final String MONEY_CHARGED = "money_charged";
		public static final String MONETIZATION_SERVER_INFORMED = "monetization_server_informed";
		public static final String APPLICATION_SERVER_INFORMED = "application_server_informed";
		public static final String PRODUCT_NAME = "product_name";
		public static final String ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED = "android_application_informed_about_money_charged";
		public static final String ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION = "android_application_informed_about_confirmation";

		private Columns() {}
	}
}
