/*
 * Lets the user pick a folder or a backup file through the system document pickers and keeps
 * access to them across restarts. A chooser method starts the picker under one of the request
 * codes, and the activity's onActivityResult then passes the result intent to saveFolder for a
 * folder, or to getPickedUri and persistPermission for a file. saveFolder takes a persisted grant
 * and stores the tree uri as a string in private preferences. getFolderUri reads that string back,
 * and hasAccess checks it against the persisted grants the app still holds.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Access to the folder the user picks through the system document picker (storage access
 * framework). The picked tree uri is kept with a persisted read/write grant and remembered in the
 * app's preferences; files are then written into it through DocumentFile.
 */
public class StorageAccess {

    /** Request code of the folder picker; the caller's onActivityResult hands the result to saveFolder. */
    public static final int REQUEST_FOLDER = 17032;

    /** Request code of the folder picker opened before a backup (the backup follows the result). */
    public static final int REQUEST_BACKUP_FOLDER = 17033;

    /** Request code of the file picker that chooses a backup file to restore. */
    public static final int REQUEST_RESTORE_FILE = 17034;

    /**
     * Preference key of the stored tree uri; saveFolder writes it and getFolderUri reads it, and
     * both go through the same preferences file from prefs.
     */
    private static final String KEY_FOLDER = "saf_folder_uri";

    /** Opens the system folder picker for a result under REQUEST_FOLDER. */
    public void chooseFolder(Activity activity) {
        chooseFolder(activity, REQUEST_FOLDER);
    }

    /** Opens the system folder picker for a result under REQUEST_BACKUP_FOLDER. */
    public void chooseBackupFolder(Activity activity) {
        chooseFolder(activity, REQUEST_BACKUP_FOLDER);
    }

    private void chooseFolder(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is what lets saveFolder take a lasting grant on the returned uri;
        // read and write are both asked so that files can be created in the tree.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the system file picker for a result under REQUEST_RESTORE_FILE, starting in the given
     * folder when there is one.
     */
    public void chooseRestoreFile(Activity activity, Uri initialFolder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Only read is asked here, which matches persistPermission, since it takes only the read
        // grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (initialFolder != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFolder);
        }
        activity.startActivityForResult(intent, REQUEST_RESTORE_FILE);
    }

    /** The document picked in a picker's result intent, or null. */
    public Uri getPickedUri(Activity activity, Intent data) {
        return data == null ? null : data.getData();
    }

    /** Keeps the read grant on a picked document, so it can still be read later. */
    public void persistPermission(Context context, Uri uri) {
        if (uri == null) return;
        try {
            // A provider that offers no persistable grant throws SecurityException. The exception
            // is swallowed, so the uri then works only while the temporary grant from the result
            // lasts.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
        }
    }

    /** Keeps the folder picked in the result intent, with a persisted read/write grant. */
    public void saveFolder(Activity activity, Intent data) {
        if (data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
        }
        // The uri is stored even when taking the grant failed, and in that case hasAccess later
        // reports false. commit writes synchronously, so a getFolderUri call right after sees the
        // new folder.
        prefs(activity).edit().putString(KEY_FOLDER, uri.toString()).commit();
    }

    /** The remembered folder, or null when none was picked. */
    public Uri getFolderUri(Context context) {
        String s = prefs(context).getString(KEY_FOLDER, null);
        return s == null ? null : Uri.parse(s);
    }

    /** True when a folder was picked and the app still holds write access to it. */
    public boolean hasAccess(Context context) {
        Uri uri = getFolderUri(context);
        if (uri == null) return false;
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            // The match is by uri equality against the exact string that was saved, and a
            // read-only grant on the same tree does not count.
            if (p.getUri().equals(uri) && p.isWritePermission()) return true;
        }
        return false;
    }

    /**
     * Preferences file named after the package and private to the app, shared by saveFolder and
     * getFolderUri.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
