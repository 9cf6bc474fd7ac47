/*
 * Decides step by step whether writing to shared external storage is possible. The storage must be
 * mounted, and then the rule for the running Android version applies.
 */
package common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

/**
 * Checks whether the app may write to the shared external storage root. Where it may not, the
 * file manager keeps the app folder in the app's own external files directory.
 */
public class ReservationCheckBox {

    public boolean canUseExternalStorage(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R only all-files access counts; the WRITE_EXTERNAL_STORAGE permission
            // no longer grants it.
            return Environment.isExternalStorageManager();
        }
        // On Q only legacy storage mode allows it, and in legacy mode the permission check below
        // decides.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
