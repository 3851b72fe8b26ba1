/*
 * Checked exception that keeps an ErrorType beside its message in a package-private field, with no
 * getter.
 */
package com.belvaren.sdk.monetization.errors;

public final class ErrorCodeException extends Exception {
	@SuppressWarnings("unused")
	ErrorType errorCode;

	/**
	 * Constructor
	 *
	 * @param message exception message
	 **/
	public ErrorCodeException(ErrorType errCode, final String message) {
		super(message);
		errorCode = errCode;
	}
}
