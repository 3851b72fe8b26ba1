/*
 * Serializable record of one payment outcome, sent as an Intent extra so that a service can
 * receive it.
 */
package com.belvaren.sdk.monetization;

import java.io.Serializable;

public final class ConfirmEvent implements Serializable {
    public String metaInfo;
    public PaymentMethod method;
    public String productName;
    public PaymentStatus status;
    public String uuid;
}
