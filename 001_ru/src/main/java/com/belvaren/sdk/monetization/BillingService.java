package com.belvaren.sdk.monetization;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.BillingEventListener;
import com.belvaren.sdk.monetization.paypal.PayPalEventHandler;

import java.io.Serializable;

/**
 * Funnels the SDK's events to their handlers on the main thread: server confirmations to the
 * listener's onConfirmResult, PayPal events to PayPalEventHandler and store purchase events (a
 * TransactionRecord in "info") to the listener's onPurchaseEvent. Attached to a context, it is
 * also the SDK's side of the store: billing is supported only where the store's billing service
 * is installed.
 */
public class BillingService extends Service {
    private static volatile BillingEventListener listener;
    private boolean bound = false;

    private final ServiceConnection storeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("MONETIZATION", "store billing service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("MONETIZATION", "store billing service disconnected");
        }
    };

    public static void setListener(BillingEventListener billingListener) {
        listener = billingListener;
    }

    public final void attach(Context context) {
        attachBaseContext(context);
    }

    private static Intent storeIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    public final boolean isBillingSupported() {
        return getPackageManager().resolveService(storeIntent(), 0) != null;
    }

    /**
     * Asks the store to send its purchases again; they come back as purchase events. Returns false
     * when there is no store.
     */
    public final boolean restoreTransactions() {
        if (!isBillingSupported()) {
            Log.w("MONETIZATION", "restoreTransactions: billing is not supported");
            return false;
        }
        bound = bindService(storeIntent(), storeConnection, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public final void disconnect() {
        if (bound) {
            unbindService(storeConnection);
            bound = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Serializable info = intent.getSerializableExtra("info");
            BillingEventListener l = listener;
            if ("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER".equals(action)) {
                if (l != null) {
                    l.onConfirmResult(intent.getBooleanExtra("successful", false), (TransactionRecord) info);
                }
            } else if ("com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT".equals(action)
                    || "com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED".equals(action)) {
                PayPalEventHandler.handlePayPalEvent(this, action, intent);
            } else if (info instanceof TransactionRecord && l != null) {
                l.onPurchaseEvent((TransactionRecord) info);
            }
        }
        return START_NOT_STICKY;
    }
}
