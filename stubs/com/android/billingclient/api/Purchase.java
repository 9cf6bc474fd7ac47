// Stand-in for Google Play Billing's Purchase (the app store can't be had here): one bought product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
