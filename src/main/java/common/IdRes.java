/*
 * Holds view ids as constants under fixed names for the file manager and photo viewer layouts.
 * okButton and cancelButton are the ids InputDialog reports in arg1, and FileActionDialog also
 * uses cancelButton.
 */
package common;

import gmin.app.reservations.hr2.free.R;

/** The app's view ids for the file manager and photo viewer of gmin.app.lib.modcsappcommon. */
public final class IdRes {

    public static final int okButton = R.id.cl_ok_button;
    public static final int cancelButton = R.id.cl_cancel_button;
    public static final int pathText = R.id.cl_path_text;
    public static final int listContainer = R.id.cl_list_container;
    public static final int addFolderButton = R.id.cl_add_folder_button;
    public static final int rootView = R.id.cl_root_view;
    public static final int optionsPanel = R.id.cl_options_panel;
    public static final int titleText = R.id.cl_title_text;
    public static final int loadingView = R.id.cl_loading_view;
    public static final int imageView = R.id.cl_image_view;

    private IdRes() {
    }
}
