/*
 * Reads the display's width and height in pixels from the activity's resource display metrics and
 * returns them as a two-element array.
 */
package app.db;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the screen the activity is shown on.
 */
public class ScreenMetrics {

    /**
     * Returns {width, height} of the display in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
