/*
 * Stand-in for Google Play's billing library 1.x (com.android.billingclient:billing), which no
 * registry here serves: see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
