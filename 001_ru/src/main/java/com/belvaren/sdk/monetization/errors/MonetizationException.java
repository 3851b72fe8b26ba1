package com.belvaren.sdk.monetization.errors;

/**
 * default exception
 *
 */
public class MonetizationException extends Exception {

	// =========================================================== 
	// Constructors 
	// =========================================================== 

	/**
	 * Constructor 
	 * 
	 * @param detailMessage
	 *            detail exception message
	 **/
	public MonetizationException(final String detailMessage) {
		super(detailMessage);
	}
}
