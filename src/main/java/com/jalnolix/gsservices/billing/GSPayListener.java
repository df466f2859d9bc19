package com.jalnolix.gsservices.billing;

import java.util.Set;

/**
 * Callbacks for billing events. Only OnReadinessChanged has a default, so implementers must
 * provide every other method.
 */
public interface GSPayListener {
  /**
   * Called when the SDK readiness changes.
   * @param ready true if SDK is ready to use
   */
  default void OnReadinessChanged(boolean ready) {
  }

  /**
   * Called when a user is set.
   */
  void OnUserSet(String userID, String store);

  /**
   * Called when IAP products are available.
   */
  void OnProductsAvailable(Set<String> productIds);

  /**
   * Called when IAP products failed to load.
   */
  void OnProductsFailed(GSPayFailReason failReason, String fullInfo, Set<String> skus);

  /**
   * Called when a purchase succeeds.
   */
  void OnPurchaseSucceeded(String sku, int quantity, String receiptID, String payload, String requestID, String fullInfo);

  /**
   * Called when a purchase fails.
   */
  void OnPurchaseFailed(GSPayFailReason failReason, String sku, String receiptID, String requestID, String payload, String fullErrorInfo);
}
