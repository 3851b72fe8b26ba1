package com.belvaren.sdk.monetization.asynchttp;

import android.content.Context;

import com.belvaren.sdk.monetization.Monetization;

import java.util.TimerTask;

/**
 * One timer pass over the stored tasks. An exception is reported and never reaches the Timer, so
 * later passes still run.
 */
final class AsyncHttpTaskTimerTask extends TimerTask {

    private final AsyncHttpTaskManager manager;
    private final Context context;

    AsyncHttpTaskTimerTask(AsyncHttpTaskManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            manager.processAllTasks(context);
        } catch (Exception e) {
            Monetization.reportErrorWithCause(context, "AsyncHttpTaskTimerTask error: " + e.toString(), e);
        }
    }
}
