/*
 * Serializable payload for the confirm intent's info extra: payment method, status, transaction id
 * and meta info for the callback.
 */
package com.belvaren.sdk.monetization.paypal;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentStatus;

import java.io.Serializable;

public final class PayPalInfo implements Serializable {
	public PaymentMethod paymentMethod;
	public PaymentStatus paymentStatus;
	public String transactionId;
	public String metaInfo;
}
