/*
 * Holds the drawable resource ids of the folder and file icons and the list row background as
 * constants; the class cannot be instantiated.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's drawables for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class DrawableRes {

    public static final int folderIcon = R.drawable.cl_folder_icon;
    public static final int fileIcon = R.drawable.cl_file_icon;
    public static final int rowBackground = R.drawable.cl_row_background;

    private DrawableRes() {
    }
}
