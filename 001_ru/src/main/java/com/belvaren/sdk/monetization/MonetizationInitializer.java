package com.belvaren.sdk.monetization;

import android.content.Context;

import com.belvaren.sdk.monetization.asynchttp.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.transactions.TransactionRestorer;

/**
 * Starts, off the UI thread, what the SDK runs in the background: the restore of the transaction
 * history and the HTTP retry manager. MonetizationFlags.ready is set once both have started.
 */
final class MonetizationInitializer implements Runnable {
    private final Context context;

    MonetizationInitializer(Context context) {
        this.context = context;
        new Thread(this, "MonetizationInitializer").start();
    }

    @Override
    public final void run() {
        try {
            AsyncHttpTaskManager.getInstance(context);
            new TransactionRestorer(context).restoreTransactionsFromServer();
        } catch (Exception e) {
            Monetization.reportErrorWithCause(context, "MonetizationInitializer error: " + e.toString(), e);
        }
        MonetizationFlags.ready = true;
    }
}
