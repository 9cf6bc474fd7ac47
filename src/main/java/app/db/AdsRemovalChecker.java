/*
 * Wraps PurchaseStore's answer for the ad-removal product with a cached boolean in a private
 * preferences file. Code that must not wait on the store can read the last known result from that
 * cache.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;

import store.PurchaseStore;

/**
 * Tells whether the user has bought the removal of ads. The store is asked by isAdsRemoved and
 * refresh; its last answer is kept in the app's preferences for isAdsRemovedCached.
 */
public final class AdsRemovalChecker {

    private static final String PREFS = "ads_removal";
    private static final String KEY_REMOVED = "removed";

    private AdsRemovalChecker() {
    }

    /** Asks the store and remembers the answer. */
    public static boolean isAdsRemoved(Context context) {
        boolean removed = PurchaseStore.isPurchased(context, PurchaseStore.PRODUCT_REMOVE_ADS);
        // apply() writes the file in the background, but later reads of the same preferences see
        // the new value at once.
        prefs(context).edit().putBoolean(KEY_REMOVED, removed).apply();
        return removed;
    }

    /** The store's last answer, without asking it again (false until it was asked once). */
    public static boolean isAdsRemovedCached(Context context) {
        return prefs(context).getBoolean(KEY_REMOVED, false);
    }

    /** Asks the store again, so that isAdsRemovedCached reflects a purchase made meanwhile. */
    public static void refresh(Context context) {
        isAdsRemoved(context);
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller read and write the same preferences file,
        // whatever context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
