/*
 * Holds dimension resource ids as constants under fixed names; the private constructor prevents
 * instances.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's dimensions for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class DimenRes {

    public static final int dividerHeight = R.dimen.cl_divider_height;
    public static final int spacing = R.dimen.cl_spacing;

    private DimenRes() {
    }
}
