/*
 * Wraps the Android version checks around alarms: whether this app may set exact alarms, sending
 * the user to the screen that grants them, and whether another package holds the notification
 * permission. AlarmScheduler reads isGranted to choose between exact and inexact alarms.
 */
package app.alarm;

import gmin.app.reservations.hr2.free.R;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The exact-alarm permission (Android 12 and later) that the reminders need, and whether the
 * companion app that takes the alarm status can post its alarms.
 */
public class ExactAlarmPermission {

    /** True when exact alarms may be set (always before Android 12). */
    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 this grant can be withdrawn, so it is read on every call rather than
        // kept.
        return alarmManager.canScheduleExactAlarms();
    }

    /** Opens the system screen where the user allows this app's exact alarms. */
    public static void request(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package URI opens the grant screen for this app instead of a list of apps.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * True when the companion app (package R.string.PHONE_APP_ACTIVITY_CLASSNAME) may post its
     * alarm notifications; before Android 13 no grant is needed.
     */
    public static boolean isCompanionReady(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;
        // checkPermission asks about the package named by the resource string, not about this app.
        return activity.getPackageManager().checkPermission(Manifest.permission.POST_NOTIFICATIONS,
                activity.getString(R.string.PHONE_APP_ACTIVITY_CLASSNAME)) == PackageManager.PERMISSION_GRANTED;
    }
}
