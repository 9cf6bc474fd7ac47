/*
 * Lets the user browse directories and return a chosen folder path to the calling activity, or a
 * chosen file path when it is started in the suffix-filtered select mode. onCreate reads intent
 * extras for the theme, the result key and an app folder name, wires the buttons, then calls
 * showDirectory, which clears the list container and refills it with rows built by addRow. Folder
 * rows, the app folder shortcut and the ".." row navigate by calling showDirectory again with the
 * path kept in the row's content description. currentPath is shared state that the add-folder
 * button, the long-click dialogs' refresh and configuration changes all read back.
 */
package gmin.app.lib.modcsappcommon;

import common.FileActionDialog;
import common.InputDialog;
import common.ColorRes;
import common.DimenRes;
import common.DrawableRes;
import common.IdRes;
import common.LayoutRes;
import common.ReservationCheckBox;
import common.StringRes;
import common.ScreenUtils;
import common.TextFormatter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManagerActivityCL extends Activity {

    Activity activity = this;
    int themeIndex = -1;

    /**
     * Key under which the chosen path goes into the result intent; onCreate also reads the extra
     * with this key as the start directory, and returns early when the key itself is missing or
     * empty.
     */
    String pathExtraKey = null;

    /**
     * Name of the app folder that the shortcut row points to and creates if missing; it is also
     * the default text in the add-folder dialog.
     */
    String folderName = null;

    /**
     * Highlight colour chosen in onCreate from the theme index; only the app folder label uses it.
     */
    int textColor = 0;

    private TextView pathView;
    private List directoryItems = null;
    private List fileItems = null;
    /**
     * Listing root: showDirectory hides this prefix in the shown path, and onCreate falls back to
     * it when no usable start path is given.
     */
    private String rootPath = "/mnt";
    /**
     * Directory last passed to showDirectory; the refresh callbacks, the add-folder dialog and
     * onConfigurationChanged re-list or write into it.
     */
    private String currentPath = rootPath;


    private LinearLayout listContainer = null;

    /**
     * Layout params shared by every row; onCreate sets their margins and gravity before its first
     * showDirectory call, so rows built later all use those settings.
     */
    private final LinearLayout.LayoutParams rowParams =
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
    private final LinearLayout.LayoutParams textParams =
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
    private final LinearLayout.LayoutParams wrapParams =
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
    private final LinearLayout.LayoutParams dividerParams =
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
    private int iconPadding = 0;


    public int fileSelectMode = 1;
    public int folderSelectMode = 2;
    // mode in which only files ending with the "sf" suffix are listed and selectable
    public static int selectMode = 2;

    /**
     * Orders files by absolute path, ignoring case; since every entry in one listing has the same
     * parent, this comes down to name order, with folders and files mixed together.
     */
    public static class FileComparator implements Comparator {
        @Override
        public int compare(Object file1, Object file2) {
            return compareByPath((File) file1, (File) file2);
        }

        public int compareByPath(File file1, File file2) {
            return file1.getAbsolutePath().compareToIgnoreCase(file2.getAbsolutePath());
        }

    }

    /**
     * Rebuilds the whole list for path and records it as currentPath. The shown path drops the
     * rootPath prefix: with rootPath "/mnt", "/mnt/sdcard" shows as "/sdcard" and "/mnt" shows as
     * "/". A path outside "/mnt", such as "/storage/emulated/0", is shown whole.
     */
    private void showDirectory(String path) {

        currentPath = path;
        int width = getWindowManager().getDefaultDisplay().getWidth() - 2;

        String displayPath = path.startsWith(rootPath) ? path.substring(rootPath.length()) : path;
        if (displayPath.equals("")) displayPath = "/";

        directoryItems = new ArrayList();
        fileItems = new ArrayList();

        File f = new File(path);
        // The full path is kept in the content description, because the OK button and the
        // file-select click build their result from it.
        this.pathView.setText(displayPath);
        this.pathView.setContentDescription(f.getPath());

        // Clears the previous rows so that repeated calls (navigation, refresh, rotation) do not
        // stack listings.
        listContainer.removeAllViews();

        // app folder shortcut and parent directory entry
        if (!path.equals(rootPath) ||
                (path.equals(rootPath) && path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
        ) {
            // This header block appears for every path except rootPath itself, unless rootPath
            // equals the external storage directory. With "/mnt" as the root, the "/mnt" listing
            // shows neither the shortcut nor "..".
            LinearLayout folderRow = new LinearLayout(getApplicationContext());
            TextView folderLabel = new TextView(getApplicationContext());

            // The base is the external storage root when ReservationCheckBox allows its use,
            // otherwise the app's first external files directory; folderName is appended with a
            // separator, for example "/storage/emulated/0" + "/" + folderName.
            final String folderPath = (
                    new ReservationCheckBox().canUseExternalStorage(getApplicationContext()) ? Environment.getExternalStorageDirectory().getAbsolutePath() : ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].getAbsolutePath()
            ) + File.separator + folderName;

            File file = new File(folderPath);
            // The folder is created on any listing that shows this header, if it is missing. A
            // failed mkdirs is ignored, and the shortcut then opens a path that does not exist,
            // which lists only header rows.
            if (!file.isDirectory()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                }
            }

            folderRow.setContentDescription(folderPath);

            addRow(
                    folderRow,
                    folderLabel,
                    getString(StringRes.appFolder),
                    width,
                    DrawableRes.folderIcon);

            // Set after addRow so that the highlight colour replaces the theme item colour addRow
            // applied.
            folderLabel.setTextColor(textColor);

            folderRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDirectory(v.getContentDescription().toString());
                }
            });

            // divider
            TextView divider = new TextView(getApplicationContext());
            // The divider is a TextView with a background colour, capped at the dividerHeight
            // dimension.
            divider.setBackgroundColor(0x88AFAFAF);
            divider.setMaxHeight(getResources().getDimensionPixelSize(DimenRes.dividerHeight));
            listContainer.addView(divider, dividerParams);

            // No ".." entry at the external storage root, so the list offers no way above it
            // except the app folder shortcut, nor at the filesystem root, which has no parent.
            if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && f.getParent() != null
            ) {
                // The ".." row stores the parent path and opens it with the same showDirectory
                // call that folder rows use.
                LinearLayout parentRow = new LinearLayout(getApplicationContext());
                TextView parentLabel = new TextView(getApplicationContext());
                parentRow.setContentDescription(f.getParent());
                addRow(
                        parentRow,
                        parentLabel,
                        "..",
                        width,
                        DrawableRes.folderIcon);
                parentRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDirectory(v.getContentDescription().toString());
                    }
                });

            }
        }

        // files stays null for a missing path. listFiles itself returns null for a non-directory
        // or on an I/O error, and then only the header rows are shown.
        File[] files = null;

        if (f.exists()) {
            files = f.listFiles();
        }

        if (files != null) {

            // sort by path, ignoring case
            Arrays.sort(files, new FileComparator());

            for (int ii = 0; ii < files.length; ii++) {
                final File file = files[ii];

                if (file == null) continue;

                // Only writable directories become folder rows. A directory that is not writable
                // falls into the else branch and is dropped by its canWrite check, so nothing
                // unwritable is ever listed.
                if (file.isDirectory() && file.canWrite()) {
                    LinearLayout row = new LinearLayout(getApplicationContext());
                    TextView cv = new TextView(getApplicationContext());
                    row.setContentDescription(file.getPath());
                    // A folder named "osmdroid" gets the map tiles label added in brackets, with
                    // any ":" removed from that label.
                    if (file.getName() != null && file.getName().equals("osmdroid")) {
                        addRow(
                                row,
                                cv,
                                file.getName() + " ( " + getString(StringRes.mapTilesLabel).replace(":", "") + " )",
                                width,
                                DrawableRes.folderIcon);
                    } else {
                        addRow(
                                row,
                                cv,
                                file.getName(),
                                width,
                                DrawableRes.folderIcon);
                    }
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showDirectory(v.getContentDescription().toString());
                        }
                    });
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Long-click opens FileActionDialog for this folder. When the dialog
                            // reports arg1 == 1, the current directory is re-listed, but only if
                            // currentPath is longer than two characters.
                            FileActionDialog.show(activity, file, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 == 1) {
                                        if (currentPath != null && currentPath.length() > 2) {
                                            showDirectory(currentPath);
                                        }
                                    }
                                    return false;
                                }
                            }, themeIndex);
                            return true;
                        }
                    });
                } else {
                    // not a directory
                    if (!file.canWrite()) continue;

                    // In select mode ("md" equals selectMode and "sf" is present), files whose
                    // names do not end with the "sf" value are skipped. For example, with sf
                    // ".txt", "a.txt" is listed and "a.png" is not.
                    if (getIntent().hasExtra("md") &&
                            (getIntent().hasExtra("sf")) &&
                            getIntent().getIntExtra("md", -1) == selectMode &&
                            (!file.getName().endsWith(getIntent().getStringExtra("sf")))
                    ) {
                        // only files with the requested suffix are listed
                        continue;
                    }

                    LinearLayout fileRow = new LinearLayout(getApplicationContext());
                    TextView fileLabel = new TextView(getApplicationContext());

                    fileRow.setContentDescription(file.getPath());

                    addRow(
                            fileRow,
                            fileLabel,
                            file.getName(),
                            width,
                            DrawableRes.fileIcon);

                    // Same long-click action and refresh rule as for folders, applied to this
                    // file.
                    fileRow.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            FileActionDialog.show(activity, file, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 == 1) {
                                        if (currentPath != null && currentPath.length() > 2) {
                                            showDirectory(currentPath);
                                        }
                                    }
                                    return false;
                                }
                            }, themeIndex);
                            return true;
                        }
                    });

                    // Outside select mode a file click does nothing, so there files can only be
                    // targets of the long-click actions.
                    fileRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        }
                    });
                    // This repeats the filter test with the opposite suffix check. In select mode
                    // every file that reached this point passes it, so each listed file becomes
                    // selectable.
                    if (getIntent().hasExtra("md") &&
                            (getIntent().hasExtra("sf")) &&
                            getIntent().getIntExtra("md", -1) == selectMode &&
                            (file.getName().endsWith(getIntent().getStringExtra("sf")))
                    ) {
                        fileRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                // The result is the current directory's full path (pathView's
                                // content description) joined with the file name, put under
                                // pathExtraKey.
                                intent.putExtra(pathExtraKey, pathView.getContentDescription().toString() + File.separator + file.getName());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        });

                    }

                }
            }

        }
    }


    // add each item of current directory
    private void addRow(LinearLayout row,
                        TextView label, String title,
                        int width,
                        int iconResId
    ) {

        // Builds one row from an icon and a label and appends it to listContainer. The caller
        // stores the row's path and attaches its listeners.
        ImageView icon = new ImageView(getApplicationContext());
        icon.setImageResource(iconResId);
        icon.setPadding(0, iconPadding, 0, iconPadding);

        row.setBackgroundResource(DrawableRes.rowBackground);

        label.setPadding(
                getResources().getDimensionPixelSize(DimenRes.spacing) * 2,
                getResources().getDimensionPixelSize(DimenRes.spacing),
                getResources().getDimensionPixelSize(DimenRes.spacing),
                getResources().getDimensionPixelSize(DimenRes.spacing)
        );

        ScreenUtils.setTextStyle(activity, label, TextFormatter.listItem);

        // Theme indexes below 4 use the light item colour and 4 or above the dark one; a missing
        // theme (-1) counts as light, the same split as in onCreate.
        if (themeIndex < 4) {
            label.setTextColor(getResources().getColor(ColorRes.itemText));
        } else {
            label.setTextColor(getResources().getColor(ColorRes.itemTextDark));
        }
        // The label is at least as wide as the display, so each row spans the full screen width.
        label.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());


        label.setText(title);

        row.addView(icon, wrapParams);
        row.addView(label, wrapParams);

        listContainer.addView(row, rowParams);

    }

    /**
     * OK returns the full path of the directory currently shown. Any other button, which is only
     * cancel as wired in onCreate, finishes with RESULT_CANCELED. Both callers ignore the return
     * value.
     */
    public boolean handleButtonClick(View v) {
        if (v.getId() == IdRes.okButton) {
            Intent intent = new Intent();
            intent.putExtra(pathExtraKey, pathView.getContentDescription().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // close
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
        return false;
    }


    /**
     * Runs when the activity handles a configuration change itself instead of being recreated.
     * Rebuilding the list from currentPath keeps the same directory open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // rebuild the list for the new configuration
        showDirectory(currentPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme index comes from the "thx" extra, or -1 when absent.
        themeIndex = getIntent().getIntExtra("thx", -1);

        if (themeIndex < 4) {
            textColor = getResources().getColor(ColorRes.highlight);
        } else {
            textColor = getResources().getColor(ColorRes.highlightDark);
        }

        pathExtraKey = getIntent().getStringExtra("addpn");
        // Without a result key or folder name, onCreate stops before the theme, the content view
        // and the buttons are set up, and no listing is built.
        if (pathExtraKey == null || pathExtraKey.isEmpty()) return;

        folderName = getIntent().getStringExtra("adfdn");
        if (folderName == null || folderName.isEmpty()) return;

        ScreenUtils.applyTheme(activity, themeIndex);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutRes.fileManager);

        pathView = findViewById(IdRes.pathText);
        listContainer = findViewById(IdRes.listContainer);

        // These params must be configured before the first showDirectory call below, because every
        // row and divider is added with them.
        rowParams.setMargins(0, 0, 0, 0);
        rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        textParams.setMargins(getResources().getDimensionPixelSize(DimenRes.spacing) * 2, 0, 0, 0);
        textParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        wrapParams.setMargins(getResources().getDimensionPixelSize(DimenRes.spacing) * 3, 0, 0, 0);
        wrapParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wrapParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wrapParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        dividerParams.setMargins(
                getResources().getDimensionPixelSize(DimenRes.spacing),
                getResources().getDimensionPixelSize(DimenRes.spacing),
                getResources().getDimensionPixelSize(DimenRes.spacing),
                getResources().getDimensionPixelSize(DimenRes.spacing)
        );

        findViewById(IdRes.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        findViewById(IdRes.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });


        // An extra stored under the result key itself gives the start directory, so a caller can
        // reopen the browser where the last pick was made.
        if (getIntent().hasExtra(pathExtraKey)) {
            currentPath = getIntent().getStringExtra(pathExtraKey);
        }

        findViewById(IdRes.addFolderButton).setVisibility(View.VISIBLE);
        findViewById(IdRes.addFolderButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing when there is no current directory. The dialog's callback acts only
                // on the OK button with a non-empty string, trims the name, creates one directory
                // level under currentPath, ignores any failure, and re-lists the directory either
                // way.
                if (currentPath == null || currentPath.isEmpty()) return;
                InputDialog.show(
                        activity,
                        getString(StringRes.addFolder) + " ?",
                        folderName,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 != IdRes.okButton) return false;

                                if (!(msg.obj instanceof String)) return false;
                                if (((String) msg.obj).isEmpty()) return false;

                                File f = new File(currentPath + File.separator + ((String) msg.obj).trim());
                                try {
                                    f.mkdir();
                                } catch (Exception er) {
                                }
                                showDirectory(currentPath);

                                return false;
                            }
                        });
            }
        });


        // A start path of two characters or fewer, such as "/" or an empty string, is replaced by
        // rootPath.
        if (currentPath != null && currentPath.length() > 2) {
            showDirectory(currentPath);
        } else {
            showDirectory(rootPath);
        }
    }


}
