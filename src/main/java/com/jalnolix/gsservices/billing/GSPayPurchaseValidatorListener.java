/*
 * Callbacks for the outcome of validating a purchase: success, failure with a reason, or
 * duplicate.
 */
package com.jalnolix.gsservices.billing;

public interface GSPayPurchaseValidatorListener {
    void OnPurchaseValidated();

    void OnPurchaseFailedToValidate(GSPaymentFailReason verificationStatus);

    void OnPurchaseDuplicate();
}
