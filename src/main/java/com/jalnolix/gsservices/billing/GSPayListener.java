package com.jalnolix.gsservices.billing;

import java.util.Set;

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
  void OnUserSet(String userID, String token);

  /**
   * Called when IAP products are available.
   */
  void OnProductsAvailable(Set<String> productId);

  /**
   * Called when IAP products failed to load.
   */
  void OnProductsFailed(GSPayFailReason failReason, String failTitle, Set<String> failMessage);

  /**
   * Called when a purchase succeeds.
   */
  void OnPurchaseSucceeded(String receipt, int quantity, String requestID, String sku, String orderID, String originalID);

  /**
   * Called when a purchase fails.
   */
  void OnPurchaseFailed(GSPayFailReason failReason, String receipt, String requestID, String sku, String orderID, String originalID);
}
