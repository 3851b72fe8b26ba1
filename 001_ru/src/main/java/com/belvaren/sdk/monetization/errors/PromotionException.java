/*
 * MonetizationException subtype that only hands its message to the parent constructor.
 */
package com.belvaren.sdk.monetization.errors;

public final class PromotionException extends MonetizationException {

	public PromotionException(final String message) {
		super(message);
	}
}
