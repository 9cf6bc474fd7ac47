/*
 * Reports notification reachability as 0 or 1. Unlike NotificationChecker, it checks every channel
 * of the app, so a single blocked channel gives 0.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Whether the app's notifications can reach the user: 0 when they are off for the app or one of
 * its notification channels is blocked, 1 otherwise.
 */
public abstract class NotificationStatus {

    public static int getState(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return 0;
        }
        // areNotificationsEnabled exists only from Android N. On older versions both checks are
        // skipped, so the result is 1 whenever the service is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannel channel : nm.getNotificationChannels()) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return 0;
                }
            }
        }
        return 1;
    }
}
