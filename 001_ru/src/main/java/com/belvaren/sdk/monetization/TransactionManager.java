/*
 * Wraps TransactionStorage for one payment method: saveTransaction inserts a row, and the setters
 * later find that row by transaction id and mark it as charged or informed. A setter given an id
 * with no stored row reports an error and changes nothing, so a transaction must be saved before
 * it is marked.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;

import com.belvaren.sdk.monetization.transactions.TransactionStorage;
import com.belvaren.sdk.monetization.util.EventLogger;

/**
 * Records one payment channel's transactions in TransactionStorage. Transactions are named by
 * their transaction id; saving returns the storage row id.
 */
public final class TransactionManager {
    private final Context context;
    private final PaymentMethod method;
    private final TransactionStorage storage;

    public TransactionManager(Context context, PaymentMethod method) {
        this.context = context;
        this.method = method;
        this.storage = new TransactionStorage(context);
    }

    public final long saveTransaction(String transactionId, String productName, String orderId, String metaInfo) {
        // orderId goes only into the log; it is not stored.
        long rowId = storage.insertTransaction(method, transactionId, productName, metaInfo, false, false, false, null);
        EventLogger.log(context, method, transactionId, "transaction saved, order id: " + orderId, false);
        return rowId;
    }

    public final void setMoneyCharged(String transactionId) {
        Integer rowId = findRowId(transactionId);
        if (rowId != null) {
            storage.markMoneyCharged(rowId);
        }
    }

    public final void setApplicationInformed(String transactionId, boolean aboutCharge, boolean aboutConfirmation) {
        Integer rowId = findRowId(transactionId);
        if (rowId != null) {
            storage.markInformed(rowId, aboutCharge, aboutConfirmation);
        }
    }

    /**
     * The payment server has answered for this transaction; applicationServerInformed tells
     * whether it has also informed the application's server.
     */
    public final void setServerInformed(String transactionId, boolean applicationServerInformed) {
        Integer rowId = findRowId(transactionId);
        if (rowId != null) {
            // The monetization-server mark is set on any answer, and the application-server mark
            // only when the flag is true; SmsPaymentSender, for example, passes true for
            // "confirmed" and false for "waiting".
            storage.markMonetizationServerInformed(rowId);
            if (applicationServerInformed) {
                storage.markApplicationServerInformed(rowId);
            }
        }
    }

    /**
     * Shared lookup for the setters: it returns null after reporting an error when storage has no
     * record for the id, otherwise the record's row id.
     */
    private Integer findRowId(String transactionId) {
        com.belvaren.sdk.monetization.transactions.TransactionRecord rec = storage.findByTransactionId(transactionId);
        if (rec == null) {
            Monetization.reportError(context, "TransactionManager: no " + method + " transaction " + transactionId);
            return null;
        }
        return rec.getRowId();
    }
}
