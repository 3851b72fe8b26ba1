/*
 * Runs one SMS payment on a background thread. It calls DonateDataService.sendSms and then
 * registerSms with the same payload. If either call throws, it logs the error and sends
 * DonateDataService a confirm-event intent that reports the payment as FAILED.
 */
package com.belvaren.sdk.monetization;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.util.EventLogger;

/**
 * Extends Thread, so run executes off the caller's thread only when the caller uses start(), not
 * run().
 */
final class AsyncSmsSender extends Thread {
    private final Object payload;
    private final PaymentCallback callback;
    final DonateDataService service;

    AsyncSmsSender(DonateDataService svc, Object obj, PaymentCallback cb) {
        service = svc;
        payload = obj;
        callback = cb;
    }

    @Override
    public final void run() {
        try {
            DonateDataService.sendSms(service, payload, callback);
            // Registration runs only after sendSms returns normally, so a send that throws is
            // never registered.
            DonateDataService.registerSms(service, payload);
        } catch (Exception ex) {
            Log.e("MONETIZATION", "sendAsyncSms exception: " + ex.toString());
            EventLogger.log(service.getApplicationContext(), "sendAsyncSms exception: " + ex.toString(), true);
            // The failure event is built from the payload's "uuid", "meta_info" and "product_name"
            // keys. ContentValues.getAsString gives null for a missing key, and that null goes
            // into the event.
            ContentValues values = (ContentValues) payload;
            String uuid = values.getAsString("uuid");
            String metaInfo = values.getAsString("meta_info");
            String productName = values.getAsString("product_name");
            DonateDataService.statusStore.findByUrl(uuid);
            ConfirmEvent info = new ConfirmEvent();
            info.method = PaymentMethod.SMS;
            info.status = PaymentStatus.FAILED;
            info.uuid = uuid;
            info.metaInfo = metaInfo;
            info.productName = productName;
            // The explicit class sends the intent to DonateDataService itself, with the
            // ConfirmEvent as the serializable "info" extra.
            Intent intent = new Intent("com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT");
            intent.setClass(service.getApplicationContext(), DonateDataService.class);
            intent.putExtra("info", info);
            service.startService(intent);
        }
    }
}
