/*
 * Asks for one runtime permission per kind and reads the outcome. requestIfNeeded works out the
 * permission and request code from the kind and the Android version. It then starts the system
 * prompt only when the permission is missing. The prompt's result comes back to the activity's
 * permission callback, whose arrays handleResult turns into 0 for granted or 1 otherwise.
 */
package app.db;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Kinds: 1 = reading storage (request code 1, before Android 13),
 * 6 = posting notifications (request code 3894, Android 13 and later).
 */
public class PermissionHelper {

    public static final int NOTIFICATIONS_REQUEST = 3894;

    /** 0 when every asked permission was granted, 1 when one was denied or the request was cancelled. */
    public static int handleResult(Context context, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        // The system can report an empty result when the prompt was interrupted; that counts as
        // not granted.
        if (grantResults == null || grantResults.length == 0)
            return 1;
        for (int result : grantResults) {
            // A single denial among several permissions makes the whole request count as failed.
            if (result != PackageManager.PERMISSION_GRANTED)
                return 1;
        }
        return 0;
    }

    /** Asks for the permission of the kind when it is missing; true when a prompt was started. */
    public static boolean requestIfNeeded(Activity activity, Handler handler, int kind) {
        String permission;
        // Kind 1 uses its own number as the request code; only kind 6 gets the separate code.
        int requestCode = kind;
        if (kind == 6) {
            // Notifications have been a runtime permission only since Android 13 (TIRAMISU), so
            // earlier versions never prompt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                return false;
            permission = Manifest.permission.POST_NOTIFICATIONS;
            requestCode = NOTIFICATIONS_REQUEST;
        } else if (kind == 1) {
            // From Android 13 on, this storage permission is not asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                return false;
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            return false;
        }
        // Already granted means no prompt and a false result, the same as an unknown kind.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return false;
        // The prompt runs asynchronously. true only means it was started, and the answer arrives
        // later in the activity's permission callback under requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return true;
    }
}
