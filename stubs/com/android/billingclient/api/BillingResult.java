// Stand-in for Google Play Billing's BillingResult (the app store can't be had here): a response code.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
