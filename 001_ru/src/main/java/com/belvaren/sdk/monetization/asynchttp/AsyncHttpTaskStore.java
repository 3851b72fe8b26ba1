package com.belvaren.sdk.monetization.asynchttp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvaren.sdk.monetization.Monetization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Persists pending HTTP tasks in async_http_task_list. Every method locks on this class, opens a
 * fresh helper and closes it afterwards, so two store instances never use the shared static
 * database handle at the same time.
 */
public class AsyncHttpTaskStore {

    Context context;
    AsyncHttpTaskSQLHelper helper;

    public AsyncHttpTaskStore(Context context) {
        this.context = context;
    }

    /**
     * Maps the row the cursor is on, so the caller must move the cursor onto a row first. Integer
     * flags read as true when above zero.
     */
    private static AsyncHttpTaskInfo fromCursor(Cursor cursor) {
        AsyncHttpTaskInfo taskInfo = new AsyncHttpTaskInfo();
        taskInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
        taskInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        taskInfo.setHttps(cursor.getInt(cursor.getColumnIndex("https")) > 0);
        taskInfo.setClassName(cursor.getString(cursor.getColumnIndex("class_name")));
        taskInfo.setActive(cursor.getInt(cursor.getColumnIndex("active")) > 0);
        taskInfo.setNotificationId(cursor.getInt(cursor.getColumnIndex("notification_id")));
        taskInfo.setStartAfter(cursor.getLong(cursor.getColumnIndex("start_after")));
        return taskInfo;
    }

    private void openHelper() {
        this.helper = new AsyncHttpTaskSQLHelper(context);
    }

    private void closeHelper() {
        this.helper.close();
        this.helper = null;
    }

    /**
     * Returns the first row with this url, or null when there is none. Duplicate urls are reported
     * as errors but still resolve to the first row.
     */
    public final AsyncHttpTaskInfo findByUrl(String url) {
        synchronized (AsyncHttpTaskStore.class) {
            openHelper();
            try {
                Cursor cursor = AsyncHttpTaskSQLHelper.getDatabase().rawQuery("SELECT * FROM async_http_task_list WHERE url = ?", new String[]{url});
                try {
                    if (cursor.getCount() > 1) {
                        Monetization.reportError(context, "findHttpTaskByUrl: not unique url in db: " + url);
                    }
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        AsyncHttpTaskInfo taskInfo = fromCursor(cursor);
                        return taskInfo;
                    }
                    return null;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Highest id first. Returns an empty list, never null, when nothing is active.
     */
    public final List<AsyncHttpTaskInfo> getActiveTasks() {
        synchronized (AsyncHttpTaskStore.class) {
            openHelper();
            try {
                Cursor cursor = AsyncHttpTaskSQLHelper.getDatabase().rawQuery("SELECT * FROM async_http_task_list WHERE active > 0 order by id desc", new String[]{});
                try {
                    List<AsyncHttpTaskInfo> ret = new ArrayList<>();
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ret.add(fromCursor(cursor));
                            cursor.moveToNext();
                        }
                    }
                    return ret;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Clears only the active flag. The row stays, so findByUrl still finds the url and addTask
     * will not queue it again.
     */
    public final void deactivateById(int id) {
        synchronized (AsyncHttpTaskStore.class) {
            openHelper();
            try {
                SQLiteStatement statement = AsyncHttpTaskSQLHelper.getDatabase().compileStatement("UPDATE async_http_task_list set active = 0 where id = ?");
                try {
                    statement.bindLong(1, (long) id);
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
            } finally {
                closeHelper();
            }
        }
    }

    public final void addTask(String url, int notificationId, String className, long delayMS) {

        // A null url counts as plain http.
        boolean https = url == null ? false : url.startsWith("https://");

        // check if already exists
        if (this.findByUrl(url) != null) {
            // Any stored row counts, including deactivated ones, so a url that already finished is
            // never queued again.
            return;
        }

        synchronized (AsyncHttpTaskStore.class) {
            openHelper();
            try {
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("https", https ? 1 : 0);
                values.put("active", 1);
                values.put("class_name", className);
                // Local wall-clock time kept only as a record. fromCursor never reads it back.
                values.put("event_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                values.put("notification_id", notificationId);
                // Absolute epoch millis. For example, a delay of 60000 stores now + 60000, and the
                // task becomes due after that moment. A zero or negative delay makes it due on the
                // next pass.
                values.put("start_after", System.currentTimeMillis() + delayMS);
                AsyncHttpTaskSQLHelper.getDatabase().insertOrThrow("async_http_task_list", null, values);
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Deactivates every row with this url.
     */
    public final void deactivateByUrl(String url) {
        synchronized (AsyncHttpTaskStore.class) {
            openHelper();
            try {
                SQLiteStatement statement = AsyncHttpTaskSQLHelper.getDatabase().compileStatement("UPDATE async_http_task_list set active = 0 where url = ?");
                try {
                    statement.bindString(1, url);
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
            } finally {
                closeHelper();
            }
        }
    }
}
