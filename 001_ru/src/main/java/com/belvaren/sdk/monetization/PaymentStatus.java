/*
 * Statuses a payment can report, from UNDEFINED through charged, confirmed, cancelled, refunded
 * and failed.
 */
package com.belvaren.sdk.monetization;

public enum PaymentStatus {
    UNDEFINED,
    MONEY_CHARGED,
    PURCHASE_CONFIRMED,
    UNABLE_TO_RECEIVE_CONFIRM,
    CANCELLED,
    REFUNDED,
    FAILED
}
