// Stand-in for Google Play Billing's PurchasesResponseListener (the app store can't be had here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
