/*
 * Fills the settings banner's text view and opens a web page in a viewing app; bind and open are
 * independent and share no state.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/** The settings screen's banner: a line of text and a button that opens the app's web page. */
public class BannerHelper {

    public void bind(Context context, TextView textView) {
        textView.setText(context.getString(R.string.banner_text));
    }

    /** Opens url in the browser, or the app's page (link_url) when url is empty. */
    public void open(Activity activity, String url, boolean newTask) {
        // A null or empty url falls back to the link_url string, so callers may pass nothing to
        // open the app's own page.
        String target = (url == null || url.isEmpty()) ? activity.getString(R.string.link_url) : url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
