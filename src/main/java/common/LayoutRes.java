/*
 * Holds the file manager and photo viewer layout resource ids as constants; no instances can be
 * made.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's layouts for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class LayoutRes {

    public static final int fileManager = R.layout.cl_file_manager;
    public static final int photoView = R.layout.cl_photo_view;

    private LayoutRes() {
    }
}
