/*
 * Readies a screen's wait overlay to block input: the overlay is made clickable and raised above
 * its siblings, so it swallows every touch while a long task runs.
 */
package app.db;

import android.app.Activity;
import android.view.View;

import gmin.app.reservations.hr2.free.R;

/**
 * The wait overlay (waitView with its text progressBarTv) of a screen that runs a long task: it
 * lies over the whole screen and takes the touches, so nothing else can be pressed meanwhile.
 */
public abstract class ProgressHelper {

    /**
     * Layouts without a waitView are left alone; only clickability and drawing order change, never
     * visibility.
     */
    public static void prepare(Activity activity) {
        View waitView = activity.findViewById(R.id.waitView);
        if (waitView == null) {
            return;
        }
        waitView.setClickable(true);
        waitView.bringToFront();
    }
}
