/*
 * Decides whether reminder notifications can show and, if they cannot, sends the user to the
 * matching system settings screen. Both methods look up the reminder channel by
 * AlarmAudioService.CHANNEL_ID, so areEnabled and requestAccess agree on which channel matters.
 */
package app.ui;

import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/** Whether the reminder notifications can be seen, and the settings screen that allows them. */
public class NotificationChecker {

    /** True when the app's notifications are on and the reminder channel is not blocked. */
    public boolean areEnabled(Activity activity) {
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled())
            return false;
        // Before Android O there are no channels, so the app-wide switch alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;
        NotificationChannel channel = ((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotificationChannel(AlarmAudioService.CHANNEL_ID);
        // A channel that has not been created yet counts as enabled; only importance NONE means
        // the user turned it off.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Opens the system screen of this app's notifications (of the reminder channel when it exists). */
    public void requestAccess(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotificationChannel(AlarmAudioService.CHANNEL_ID) != null) {
            // When the channel exists, its own screen opens, where its blocked state can be
            // changed; otherwise the app-wide screen is used.
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, AlarmAudioService.CHANNEL_ID);
        }
        // The package extra is set for both screens, because both take it to know which app to
        // show.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
