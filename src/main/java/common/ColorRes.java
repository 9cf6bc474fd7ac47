/*
 * Holds colour resource ids as constants, with a light and a dark variant for item text and for
 * highlight; the private constructor prevents instances.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's colours for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class ColorRes {

    public static final int itemText = R.color.cl_item_text;
    public static final int itemTextDark = R.color.cl_item_text_dark;
    public static final int highlight = R.color.cl_highlight;
    public static final int highlightDark = R.color.cl_highlight_dark;

    private ColorRes() {
    }
}
