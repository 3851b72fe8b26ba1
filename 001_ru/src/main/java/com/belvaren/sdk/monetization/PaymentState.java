/*
 * Mutable record of one payment's progress: uuid, method, product, meta info, creation date, and
 * flags for sent, confirmed, paid, cancelled and refunded. Only the cancelled flag can be read
 * back; the others have setters only.
 */
package com.belvaren.sdk.monetization;

import java.util.Date;

public final class PaymentState {
    private String uuid;
    private boolean sent;
    private boolean confirmed;
    private boolean cancelled;
    /**
     * Stores the caller's Date reference, so later changes to that Date object show through here.
     */
    private Date createdDate;
    private PaymentMethod method;
    private String productName;
    private String metaInfo;
    private boolean paid;
    private boolean refunded;

    public final void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

    public final void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public final void setProductName(String productName) {
        this.productName = productName;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void setMethod(PaymentMethod method) {
        this.method = method;
    }

    public final void setCreatedDate(Date d) {
        this.createdDate = d;
    }

    public final void setPaid(boolean b) {
        this.paid = b;
    }

    public final void setConfirmed(boolean b) {
        this.confirmed = b;
    }

    public final void setSent(boolean b) {
        this.sent = b;
    }

    public final void setCancelled(boolean b) {
        this.cancelled = b;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }
}
