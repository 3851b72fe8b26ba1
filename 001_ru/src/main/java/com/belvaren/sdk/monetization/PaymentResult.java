/*
 * Mutable result of a tariff lookup: result code, product name and price, transaction id, retry
 * count and error message. errorMessage and retryCount can be set but never read through this
 * class.
 */
package com.belvaren.sdk.monetization;

public final class PaymentResult {
    private String errorMessage;
    /**
     * Package-private, so classes in this package may write it directly without the setter.
     */
    Integer resultCode;
    private Integer retryCount;
    String productName;
    String productPrice;
    String transactionId;

    public final String getTransactionId() {
        return this.transactionId;
    }

    public final void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public final void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public final void setProductName(String productName) {
        this.productName = productName;
    }

    public final void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final Integer getResultCode() {
        return this.resultCode;
    }

    public final String getProductName() {
        return this.productName;
    }

    public final void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public final String getProductPrice() {
        return this.productPrice;
    }
}
