package com.belvaren.sdk.monetization.errors;

public enum ErrorType {
	/**
	 * something went wrong
	 */
	UNDEFINED,			
	/**
	 * http request already exists in db
	 */
	HTTP_REQUEST_ALREADY_EXIST_IN_DB,	
}
