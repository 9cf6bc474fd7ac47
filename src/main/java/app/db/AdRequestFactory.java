/*
 * Supplies the plain ad request that AdHelper passes to a banner's loadAd.
 */
package app.db;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

/** Builds the request with which a banner AdView loads its ad. */
public class AdRequestFactory {

    public AdRequest createAdRequest(Activity activity) {
        return new AdRequest.Builder().build();
    }
}
