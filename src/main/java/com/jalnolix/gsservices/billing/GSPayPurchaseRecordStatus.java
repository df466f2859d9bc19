/*
 * Statuses a purchase record can have, from received to validated or consumed.
 */
package com.jalnolix.gsservices.billing;

public enum GSPayPurchaseRecordStatus {
    UNKNOWN,
    RECEIVED,
    VALIDATION_RETRY,
    VALIDATED,
    CONSUMED,
    UNAVAILABLE
}
