package com.belvaren.sdk.monetization.asynchttp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * All instances share one static writable database. The first constructor opens it, and close() on
 * any instance closes it for every instance. The store's class lock keeps these calls from
 * overlapping.
 */
public final class AsyncHttpTaskSQLHelper extends SQLiteOpenHelper {

    private static String databaseName = "async_http_task.db";
    private static String databaseDir = "/data/data/com.belvaren.sdk.monetization/databases/";
    private final Context context;
    protected static SQLiteDatabase database;

    public AsyncHttpTaskSQLHelper(Context context) {
        super(context, databaseName, null, 9);
        this.context = context;
        if (database == null) {
            database = this.getWritableDatabase();
        }
    }

    static SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public final void close() {
        if (database != null) {
            database.close();
            database = null;
        }

        super.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // A fresh install takes the same path as an upgrade from version 0, so the table is
        // created in one place.
        this.onUpgrade(db, 0, 9);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MONETIZATION", "AsyncHttpTaskSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
        // Only creates the table. A database already at version 9 is left as it is.
        if ((oldVersion) < 9) {
            upgradeToVersion9(db);
        }
    }

    private void upgradeToVersion9(SQLiteDatabase db) {
        String cmd =
                "CREATE TABLE async_http_task_list (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " name TEXT, " +
                        " url TEXT, " +
                        " https INTEGER, " +
                        " active INTEGER, " +
                        " notification_id INTEGER, " +
                        " start_after LONG, " +
                        " event_date TEXT, " +
                        " class_name TEXT)";

        Log.d("MONETIZATION", "AsyncHttpTaskSQLHelper, upgradeToVersion9: " + cmd);
        db.execSQL(cmd);
    }
}
