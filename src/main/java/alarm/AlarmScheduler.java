/*
 * Turns an appointment's stored date and start time, plus two minute settings, into at most two
 * wake-up alarms that start the reminder service. scheduleAlarm first cancels both alarms of the
 * appointment. For MODE_SET it then reads the start with startMillis and the settings with
 * minutesSetting, and hands each alarm time to setAlarm. Both pending intents come from
 * reminderIntent, where a request code and a data URI each carry the reminder index, so cancelling
 * and setting always reach the same pair.
 */
package alarm;

import app.alarm.ExactAlarmPermission;
import app.db.AppDatabaseHelper;
import app.db.SettingsManager;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

/**
 * Sets and cancels the reminder alarms of one appointment. A reminder fires at the appointment's
 * start minus the reminder lead (setting db_sett_notify, minutes); with a repeat setting
 * (db_sett_remintvl, minutes) above 0 it fires once more that many minutes later. The alarms start
 * rmd.AlarmAudioService, which posts the notification and plays the ringtone.
 */
public class AlarmScheduler {

    public static final int MODE_SET = 1;
    public static final int MODE_CANCEL = 2;

    /** Mode 1 sets the appointment's reminder alarms, mode 2 cancels them. */
    public static void scheduleAlarm(long appointmentId, int mode, Context context, AppDatabaseHelper db) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent first = reminderIntent(context, appointmentId, 0);
        PendingIntent repeat = reminderIntent(context, appointmentId, 1);
        // Both alarms are cancelled on every call, so MODE_SET replaces alarms left from an
        // earlier schedule, such as a repeat that a new setting of 0 no longer wants.
        alarmManager.cancel(first);
        alarmManager.cancel(repeat);
        if (mode != MODE_SET)
            return;

        long start = startMillis(context, db, appointmentId);
        // With no fixed start (free, all-day or no such row), the alarms stay cancelled.
        if (start < 0)
            return;
        int lead = minutesSetting(context, R.string.db_sett_notify);
        int repeatAfter = minutesSetting(context, R.string.db_sett_remintvl);
        // A lead of 0 is allowed and fires at the start, while a missing or unreadable lead leaves
        // no alarm; a repeat of -1 from minutesSetting counts as no repeat.
        if (lead < 0)
            return;

        // Example: a start of 10:00 with lead 15 and repeat 10 gives alarms at 9:45 and 9:55; the
        // 60000L keeps the product in long.
        long firstAt = start - lead * 60000L;
        setAlarm(context, alarmManager, firstAt, first);
        if (repeatAfter > 0)
            setAlarm(context, alarmManager, firstAt + repeatAfter * 60000L, repeat);
    }

    private static void setAlarm(Context context, AlarmManager alarmManager, long at, PendingIntent intent) {
        // A time already past would fire at once: it is not set.
        if (at <= System.currentTimeMillis())
            return;
        // Without the exact-alarm grant the inexact call is used, and the system may deliver that
        // alarm later than at.
        if (ExactAlarmPermission.isGranted(context))
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        else
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
    }

    /** The intent a reminder of the appointment fires; index 0 is the first, 1 the repeat. */
    static PendingIntent reminderIntent(Context context, long appointmentId, int index) {
        Intent intent = new Intent(context, AlarmAudioService.class);
        intent.setAction(AlarmAudioService.ACTION_REMIND);
        // The data URI makes the first and repeat intents of one appointment differ as intents, in
        // addition to their request codes.
        intent.setData(Uri.parse("reminder://appointment/" + appointmentId + "/" + index));
        intent.putExtra(AlarmAudioService.EXTRA_APPOINTMENT_ID, appointmentId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Example: appointment 7 gives request code 14 for the first reminder and 15 for the
        // repeat.
        int requestCode = (int) (appointmentId * 2 + index);
        // From Android 8 the alarm starts the service as a foreground service, so it can run while
        // the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /** Start of the appointment in ms, or -1 when it has no fixed time (free, all-day or missing). */
    private static long startMillis(Context context, AppDatabaseHelper db, long appointmentId) {
        String[] columns = {context.getString(R.string.key_year), context.getString(R.string.key_month),
                context.getString(R.string.key_day), context.getString(R.string.key_starthour),
                context.getString(R.string.key_startminute), context.getString(R.string.key_allday)};
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.appointments_table_name),
                columns, "_id = ?", new String[]{appointmentId + ""}, null, null, null);
        long start = -1;
        // Columns by index are 0 year, 1 month, 2 day, 3 start hour, 4 start minute and 5 all-day
        // flag; a negative hour or a year of 0 or below marks an unplaced appointment.
        if (cursor.moveToFirst() && cursor.getInt(3) >= 0 && cursor.getInt(0) > 0
                && cursor.getInt(5) != context.getResources().getInteger(R.integer.ALLDAY_TRUE_EVENT)) {
            Calendar c = Calendar.getInstance();
            // clear() zeroes the milliseconds and the other fields, so the result falls on the
            // whole minute; the stored month goes to Calendar unchanged, so it counts from 0.
            c.clear();
            c.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), 0);
            start = c.getTimeInMillis();
        }
        cursor.close();
        return start;
    }

    /** A minutes setting; -1 when it is missing or not a number. */
    private static int minutesSetting(Context context, int keyRes) {
        String value = SettingsManager.getSettingValue(context, context.getString(keyRes));
        try {
            // A null value fails on trim and lands in the catch just like a non-number, and both
            // give -1.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
