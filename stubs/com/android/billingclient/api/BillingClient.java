// Stand-in for Google Play Billing's BillingClient (the app store can't be had here): it connects
// at once and answers every purchase query with no purchase, so the user is unpaid; a purchase
// flow ends with BILLING_UNAVAILABLE. Only a test's own call to setPurchasedForTest makes a
// product paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    private static final Set<String> paidForTest = new HashSet<>();

    /** For tests only: marks a product as bought (null clears all). */
    public static void setPurchasedForTest(String productId) {
        if (productId == null) paidForTest.clear();
        else paidForTest.add(productId);
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return true;
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (String id : paidForTest) {
            purchases.add(new Purchase(id));
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public BillingResult launchBillingFlow(Activity activity, String productId) {
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        if (listener != null) listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void endConnection() {
    }
}
