// Stand-in for the app store's in-app purchase service (remove ads / unlock), which can't be had
// here: every product answers unpaid. Only a test's own call to setPurchased may mark one paid.
package store;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class PurchaseStore {

    /** The one product the app sells: removes the ads and unlocks the paid features. */
    public static final String PRODUCT_REMOVE_ADS = "remove_ads";

    private static final Set<String> purchased = new HashSet<>();

    private PurchaseStore() {
    }

    public static boolean isPurchased(Context context, String productId) {
        return purchased.contains(productId);
    }

    /**
     * The store's purchase flow for the product. No store answers here, so nothing is bought: it
     * returns whether the product is paid, as isPurchased does.
     */
    public static boolean purchase(Activity activity, String productId) {
        return isPurchased(activity, productId);
    }

    /** For tests only: nothing in the app calls this. */
    public static void setPurchased(String productId, boolean paid) {
        if (paid) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }
}
