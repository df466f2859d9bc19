// Stand-in for Google Play Billing's PurchasesUpdatedListener: the end of a purchase flow
// (the list is null when nothing was bought).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
