/*
 * Reports a bid request's result: a price with identifiers, or a failure reason.
 */
package com.jalnolix.gsads.mediators.gs;

public interface BidCallback {
    void onBidFound(int price, String reqID, String finalID, String promo);
    void onBidFailed(String reason);
}
