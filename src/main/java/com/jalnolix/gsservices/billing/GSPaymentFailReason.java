/*
 * The two payment failures: a wrong receipt or a network error.
 */
package com.jalnolix.gsservices.billing;

public enum GSPaymentFailReason {
    WRONG_RECEIPT,
    NETWORK_ERROR
}
