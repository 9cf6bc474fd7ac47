/*
 * Decides, for each screen, whether to load the layout's banner or hide it, using
 * AdsRemovalChecker and a request from AdRequestFactory.
 */
package app.db;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.R;

/**
 * The ad banner of a screen: unless the user bought the removal of ads, the screen's AdView
 * (id adView) loads an ad; otherwise the banner is hidden. Screens without a banner are left
 * alone. (With the Google Mobile Ads stand-in nothing loads or shows.)
 */
public class AdHelper {

    public void initialize(Activity activity) {
        View banner = activity.findViewById(R.id.adView);
        // This also returns when the screen has no such view, since null is not an AdView.
        if (!(banner instanceof AdView)) {
            return;
        }
        // This asks the store every time and, as a side effect, updates the cached answer.
        if (AdsRemovalChecker.isAdsRemoved(activity)) {
            banner.setVisibility(View.GONE);
            return;
        }
        ((AdView) banner).loadAd(new AdRequestFactory().createAdRequest(activity));
    }
}
