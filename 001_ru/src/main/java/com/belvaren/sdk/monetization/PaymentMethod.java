/*
 * The payment channels a callback can report: SMS, Google in-app and PayPal.
 */
package com.belvaren.sdk.monetization;

public enum PaymentMethod {
    SMS,
    GOOGLE_APP_IN,
    PAYPAL
}
