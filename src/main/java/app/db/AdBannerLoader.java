/*
 * Creates a fresh AdView in code, makes it the container's only child at full width and starts
 * loading its ad.
 */
package app.db;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/** Puts a banner ad into the given container and loads it. */
public class AdBannerLoader {

    public void loadInto(Context context, LinearLayout container) {
        AdView adView = new AdView(context);
        // Earlier children are removed first, so a second call replaces the banner instead of
        // adding another.
        container.removeAllViews();
        container.addView(adView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
