// Stand-in for Google Play Billing's BillingClientStateListener (the app store can't be had here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
