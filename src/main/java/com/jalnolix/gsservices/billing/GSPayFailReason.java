/*
 * Reasons a store payment can fail, from cancellation and network loss to a failed verification.
 */
package com.jalnolix.gsservices.billing;

public enum GSPayFailReason {
    UNKNOWN,
    NOT_SUPPORTED,
    CANCELLED,
    NETWORK,
    UNAVAILABLE_SKU,
    FAILED,
    DEVELOPER,
    ALREADY_OWNED,
    NOT_OWNED,
    ALREADY_CONSUMED,
    VERIFICATION_FAILED,
    DISABLED,
    UNREADY
}
