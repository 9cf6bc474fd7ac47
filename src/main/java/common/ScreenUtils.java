/*
 * Static helpers that the file manager and photo viewer call while setting up a screen: choosing
 * its theme, stretching its window and styling text.
 */
package common;

import app.db.ThemeUtils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/** Theme, window and text helpers of the file manager and photo viewer screens. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Sets theme number themeIndex (0..6, as ThemeUtils.THEMES) on the activity; any other index
     * (no "thx" given) sets the app's saved theme. Call it before setContentView.
     */
    public static void applyTheme(Activity activity, int themeIndex) {
        // The index is range-checked against THEMES, so a negative index or one equal to
        // THEMES.length falls back to the saved theme.
        if (themeIndex >= 0 && themeIndex < ThemeUtils.THEMES.length) {
            activity.setTheme(ThemeUtils.THEMES[themeIndex]);
        } else {
            ThemeUtils.applyTheme(activity);
        }
    }

    /** Makes the window fill the screen and lays the root view out anew (also after a rotation). */
    public static void fitToScreen(Activity activity, int rootViewId) {
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.findViewById(rootViewId).requestLayout();
    }

    public static void setTextStyle(Activity activity, TextView textView, int styleRes) {
        // TextViewCompat picks the text-appearance call that the running Android version supports.
        TextViewCompat.setTextAppearance(textView, styleRes);
    }
}
