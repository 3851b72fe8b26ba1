/*
 * Receives a payment's method, status and uuid when a payment handler reports an outcome.
 */
package com.belvaren.sdk.monetization;

public interface PaymentCallback {
    void onPaymentResult(PaymentMethod method, PaymentStatus status, String uuid);
}
