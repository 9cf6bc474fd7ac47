/*
 * Holds string resource ids as constants that library code can read. The private constructor keeps
 * the class from being instantiated.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's strings for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class StringRes {

    public static final int appFolder = R.string.cl_app_folder;
    public static final int mapTilesLabel = R.string.cl_map_tiles_label;
    public static final int addFolder = R.string.cl_add_folder;

    private StringRes() {
    }
}
