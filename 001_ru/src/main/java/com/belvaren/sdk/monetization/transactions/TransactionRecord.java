/*
 * Pairs a database row id with a PaymentState that is created up front and returned by reference,
 * so callers fill it in place.
 */
package com.belvaren.sdk.monetization.transactions;

import com.belvaren.sdk.monetization.PaymentState;

public final class TransactionRecord {

	private Integer rowId;

	/**
	 * transaction details
	 */
	private PaymentState details = new PaymentState();

	public final Integer getRowId() {
		return rowId;
	}

	public final void setRowId(Integer p_rowId) {
		rowId = p_rowId;
	}

	public final PaymentState getDetails() {
		return details;
	}
}
