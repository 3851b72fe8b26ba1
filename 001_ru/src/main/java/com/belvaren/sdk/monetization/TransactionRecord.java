/*
 * Serializable transaction record: ids, receipt, description, status, method, timestamp and an
 * optional expiry.
 */
package com.belvaren.sdk.monetization;

import java.io.Serializable;

public final class TransactionRecord implements Serializable {
    public String description;
    public String metaInfo;
    public PaymentMethod method;
    public String orderId;
    public String productName;
    public String receipt;
    public PaymentStatus status;
    public long timestamp;
    public String uuid;

    /**
     * Boxed so that a missing expiry can be null, unlike the primitive timestamp.
     */
    public Long expiry;
}
