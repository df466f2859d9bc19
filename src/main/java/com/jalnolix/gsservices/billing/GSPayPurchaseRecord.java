/*
 * Holds one purchases row as read by GSPayDatabase: receipt ID, user ID, request ID and status.
 * Fields start null and are filled through the setters one by one.
 */
package com.jalnolix.gsservices.billing;

public class GSPayPurchaseRecord {
    private String receiptID;
    private String userID;
    private String requestID;
    /**
     * Set to UNKNOWN by readPurchaseRecord when the stored text cannot be parsed.
     */
    private GSPayPurchaseRecordStatus status;

    public String GetReceiptID() {
        return receiptID;
    }

    public GSPayPurchaseRecordStatus GetStatus() {
        return status;
    }

    public String GetUserID() {
        return userID;
    }

    public void SetReceiptID(final String receiptID) {
        this.receiptID = receiptID;
    }

    public void SetRequestID(final String requestID) {
        this.requestID = requestID;
    }

    public void SetStatus(final GSPayPurchaseRecordStatus status) {
        this.status = status;
    }

    public void SetUserID(final String userID) {
        this.userID = userID;
    }
}
