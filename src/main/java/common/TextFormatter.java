/*
 * Holds one style resource id as a constant. The private constructor prevents instances.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's text styles for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class TextFormatter {

    public static final int listItem = R.style.cl_list_item;

    private TextFormatter() {
    }
}
