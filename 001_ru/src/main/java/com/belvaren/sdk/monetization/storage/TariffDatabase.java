package com.belvaren.sdk.monetization.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.sdk.monetization.PaymentResult;

/**
 * The tariffs the app ships with, in a table seeded when the database is created. A tariff is
 * found by product, quantity, duration and tariff number; it carries its name, its price in cents
 * (the result code) and the SMS that pays for it.
 */
public final class TariffDatabase extends SQLiteOpenHelper {

	public TariffDatabase(Context context) {
		super(context, "tariffs.db", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tariff_list (product TEXT, quantity INTEGER, duration INTEGER, tariff INTEGER,"
				+ " tariff_name TEXT, product_name TEXT, price TEXT, amount INTEGER, sms_number TEXT, sms_text TEXT)");
		ContentValues values = new ContentValues();
		values.put("product", "USD");
		values.put("quantity", 100);
		values.put("duration", 50);
		values.put("tariff", 100);
		values.put("tariff_name", "EASTER100");
		values.put("product_name", "Easter wallpaper full version");
		values.put("price", "1.00 USD");
		values.put("amount", 100);
		values.put("sms_number", "4161");
		values.put("sms_text", "EASTER");
		db.insertOrThrow("tariff_list", null, values);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns null when no tariff matches.
	 */
	public final PaymentResult query(String product, Integer quantity, Integer duration, Integer tariff) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT tariff_name, product_name, price, amount FROM tariff_list"
						+ " WHERE product = ? AND quantity = ? AND duration = ? AND tariff = ?",
				new String[]{product, String.valueOf(quantity), String.valueOf(duration), String.valueOf(tariff)});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			PaymentResult result = new PaymentResult();
			result.setTransactionId(c.getString(0));
			result.setProductName(c.getString(1));
			result.setProductPrice(c.getString(2));
			result.setResultCode(c.getInt(3));
			return result;
		} finally {
			c.close();
		}
	}

	/**
	 * The SMS that pays the named tariff at this amount ("sms_number", "sms_text"), or null.
	 */
	public final ContentValues findSms(String tariffName, Integer amount) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT sms_number, sms_text FROM tariff_list WHERE tariff_name = ? AND amount = ?",
				new String[]{tariffName, String.valueOf(amount)});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ContentValues sms = new ContentValues();
			sms.put("sms_number", c.getString(0));
			sms.put("sms_text", c.getString(1));
			return sms;
		} finally {
			c.close();
		}
	}
}
