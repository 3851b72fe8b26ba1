/*
 * Connects one callback to the SMS, Google in-app and PayPal handlers and records the base URL in
 * a static field shared by all instances. Unless mock mode is on, construction also starts
 * MonetizationInitializer. The instance then serves tariff lookups from TariffDatabase and SMS
 * payment confirmation. initialize detaches the callback and pauses PayPal.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.util.EventLogger;
import com.belvaren.sdk.monetization.storage.TariffDatabase;
import com.belvaren.sdk.monetization.errors.MonetizationException;
import com.belvaren.sdk.monetization.errors.PromotionException;
import com.belvaren.sdk.monetization.googleinapp.GoogleInAppManager;
import com.belvaren.sdk.monetization.paypal.PayPalEventHandler;
import com.belvaren.sdk.monetization.sms.SmsPaymentSender;

public final class Monetization {
    /**
     * Static, so getBaseUrl reflects the most recently built instance and is null before the first
     * one.
     */
    private static String baseUrl = null;
    private Context context;
    private DeviceParams deviceParams;
    private PaymentCallback listener;

    GoogleInAppManager inAppHandler;
    SmsPaymentSender smsHandler;
    PayPalEventHandler paypalHandler;

    public Monetization(PaymentCallback callback, Context ctx) throws PromotionException {
        super();
        this.listener = callback;
        this.context = ctx;
        this.deviceParams = new DeviceParams(ctx);
        if (this.inAppHandler == null) {
            this.inAppHandler = new GoogleInAppManager(ctx, callback);
        }

        this.paypalHandler = new PayPalEventHandler(ctx, callback);
        this.smsHandler = new SmsPaymentSender(ctx, callback);
        // Computed once at construction, so later flag or manifest changes take effect only in a
        // new instance.
        baseUrl = new DeviceParams(ctx).getBaseUrl();
        if(!MonetizationFlags.mockMode) {
            // Built only for its side effects; no reference is kept.
            new MonetizationInitializer(ctx);
        }
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void reportError(Context aContext, String errMsg) {
        reportErrorWithCause(aContext, errMsg, null);
    }

    /**
     * cause is optional. Either way, the message goes to logcat and to EventLogger with the flag
     * set to true.
     */
    public static void reportErrorWithCause(Context aContext, String errMsg, Throwable cause) {
        if(cause != null)
            Log.e("MONETIZATION", errMsg, cause);
        else
            Log.e("MONETIZATION", errMsg);
        EventLogger.log(aContext, errMsg, true);
    }

    /**
     * Opens a new TariffDatabase per call and closes it in finally, even when query throws.
     */
    public final PaymentResult fetchPaymentInfo(String productName, Integer quantity, Integer duration, Integer tariff) {
        TariffDatabase database = new TariffDatabase(this.context);
        try {
            return database.query(productName, quantity, duration, tariff);
        } finally {
            database.close();
        }
    }

    public final String confirmSmsPayment(String tariffName, Integer quantity, String uuid) throws MonetizationException {
        return this.smsHandler.sendPaymentSms(tariffName, quantity, uuid);
    }

    /**
     * Removes the callback from the SMS sender, unregisters the in-app listener and pauses PayPal,
     * then always returns true.
     */
    public final boolean initialize(PaymentCallback callback) {
        this.smsHandler.removeListener(callback);
        this.inAppHandler.unregisterListener();
        PayPalEventHandler.pausePayPal();
        return true;
    }

}
