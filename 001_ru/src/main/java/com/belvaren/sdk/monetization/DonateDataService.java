package com.belvaren.sdk.monetization;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.belvaren.sdk.monetization.asynchttp.AsyncHttpTaskStore;
import com.belvaren.sdk.monetization.sms.SmsStatusChecker;
import com.belvaren.sdk.monetization.util.EventLogger;

/**
 * The SMS side of the SDK. Each send request (a ContentValues "payload" holding "uuid",
 * "meta_info" (the transaction id), "product_name", "sms_number" and "sms_text") is sent by its
 * own AsyncSmsSender; SMS.CONFIRM_EVENT (a ConfirmEvent in "info") goes to the listener on the
 * main thread.
 */
public class DonateDataService extends Service {
    public static final String SEND_SMS_EVENT = "com.belvaren.sdk.monetization.SMS.SEND_EVENT";
    public static final String CONFIRM_EVENT = "com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT";

    static AsyncHttpTaskStore statusStore;
    private static volatile PaymentCallback listener;

    public static void setListener(PaymentCallback callback) {
        listener = callback;
    }

    public static void removeListener(PaymentCallback callback) {
        if (listener == callback) {
            listener = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        statusStore = new AsyncHttpTaskStore(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (SEND_SMS_EVENT.equals(action)) {
            new AsyncSmsSender(this, intent.getParcelableExtra("payload"), listener).start();
        } else if (CONFIRM_EVENT.equals(action)) {
            ConfirmEvent info = (ConfirmEvent) intent.getSerializableExtra("info");
            PaymentCallback callback = listener;
            if (callback != null) {
                callback.onPaymentResult(info.method, info.status, info.uuid);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the SMS. Throws when the SMS cannot be sent. The charge is reported once the payment
     * server confirms it (see registerSms).
     */
    static void sendSms(DonateDataService service, Object payload, PaymentCallback callback) {
        final ContentValues values = (ContentValues) payload;
        SmsManager.getDefault().sendTextMessage(values.getAsString("sms_number"), null,
                values.getAsString("sms_text"), null, null);
        EventLogger.log(service.getApplicationContext(), PaymentMethod.SMS, values.getAsString("meta_info"),
                "sms sent to " + values.getAsString("sms_number"), false);
    }

    /**
     * Records the sent payment and starts its status check, which ends in SMS.CONFIRM_EVENT.
     */
    static void registerSms(DonateDataService service, Object payload) {
        ContentValues values = (ContentValues) payload;
        final Context context = service.getApplicationContext();
        final String transactionId = values.getAsString("meta_info");
        final String productName = values.getAsString("product_name");
        final String uuid = values.getAsString("uuid");
        TransactionManager trMan = new TransactionManager(context, PaymentMethod.SMS);
        trMan.saveTransaction(transactionId, productName, null, uuid);
        new Thread() {
            @Override
            public void run() {
                new SmsStatusChecker(context, transactionId, productName, uuid).checkTransaction();
            }
        }.start();
    }
}
