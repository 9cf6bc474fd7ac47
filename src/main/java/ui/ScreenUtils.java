/*
 * One static helper reads the display width, in pixels, from the activity's resources' display
 * metrics.
 */
package ui;

import android.app.Activity;

/** Measures of the screen an activity is shown on. */
public class ScreenUtils {

    /** Width of the display in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
