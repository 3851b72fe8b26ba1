package com.belvaren.sdk.monetization.googleinapp;

import com.belvaren.sdk.monetization.TransactionRecord;

public interface BillingEventListener {

	/**
	 * Callback into which all events from {@link com.belvaren.sdk.monetization.BillingService}
	 * are funneled
	 *
	 * @param data event data
	 */
	public void onPurchaseEvent(TransactionRecord data);

	/**
	 * Callback for confirmation events
	 *
	 * @param status confirmation result
	 * @param data   event data model
	 */
	public void onConfirmResult(boolean status, TransactionRecord data);
}
