/*
 * Builds an iCalendar text in memory from the to-do tasks and saves it as a new file in the folder
 * stored by StorageAccess. launch walks all tasks from EventStore.getAll and keeps those that
 * isShown accepts, using the same arguments as the to-do list. It appends one VEVENT per kept
 * task, with time and title from TaskListAdapter. The file is written through DocumentFile, and a
 * toast reports the exported count or the failure; daysFromToday and escape support the filtering
 * and the text fields.
 */
package calendar;

import app.db.AppDatabaseHelper;
import app.db.PersonRecord;
import app.storage.StorageAccess;
import common.EventStore;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tasklist.TaskListAdapter;

/**
 * Exports the tasks the to-do list shows (same filter, period and completed choice) as calendar
 * events: an iCalendar (.ics) file written into the folder chosen through StorageAccess.
 */
public abstract class ReservationLauncher {

    public static void launch(int taskFilter, int rangeMode, int includeCompleted, long rangeEndMillis,
                              Activity activity, AppDatabaseHelper database) {
        // One UTC formatter serves DTSTAMP and every DTSTART. The literal Z in the pattern marks
        // the times as UTC, and the time zone set next makes that true.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(System.currentTimeMillis());

        // Lines end in CRLF, as iCalendar requires. The calendar name is the to-do list's period
        // label, escaped like any other text value.
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//")
                .append(activity.getPackageName()).append("//EN\r\nX-WR-CALNAME:")
                .append(escape(ToDoTasksActivity.buildPeriodLabel(taskFilter, rangeMode, includeCompleted, activity)))
                .append("\r\n");
        int count = 0;
        for (PersonRecord task : EventStore.getAll(activity, database)) {
            ContentValues values = task.getValues();
            long time = TaskListAdapter.taskTime(values, activity, database);
            if (!isShown(values, time, taskFilter, rangeMode, includeCompleted, rangeEndMillis, activity)) continue;
            // The UID is built from the task id and the package, so the same task gets the same
            // UID on every export.
            ics.append("BEGIN:VEVENT\r\nUID:task-").append(task.getId()).append('@').append(activity.getPackageName())
                    .append("\r\nDTSTAMP:").append(now)
                    .append("\r\nDTSTART:").append(utc.format(time))
                    .append("\r\nSUMMARY:").append(escape(TaskListAdapter.taskTitle(values, activity, database)))
                    .append("\r\nEND:VEVENT\r\n");
            count++;
        }
        ics.append("END:VCALENDAR\r\n");

        // The file name uses the device's local time while event times are in UTC. Its stamp is
        // precise to the second, so exports made in different seconds get different names.
        String name = "tasks-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(System.currentTimeMillis()) + ".ics";
        boolean written = false;
        // Any exception while finding the folder, creating the file or writing leaves written
        // false, and the failure toast is shown instead of the count.
        try {
            DocumentFile folder = DocumentFile.fromTreeUri(activity, new StorageAccess().getFolderUri(activity));
            DocumentFile file = folder.createFile("text/calendar", name);
            OutputStream out = activity.getContentResolver().openOutputStream(file.getUri());
            out.write(ics.toString().getBytes("UTF-8"));
            out.close();
            written = true;
        } catch (Exception e) {
        }
        Toast.makeText(activity, written ? activity.getString(R.string.tdl_export_done, count, name)
                : activity.getString(R.string.tdl_export_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * The to-do list's rule: before the range end, of the filter's kind, completed only if asked,
     * and within the period's days of today (at most 5370).
     */
    private static boolean isShown(ContentValues task, long time, int taskFilter, int rangeMode, int includeCompleted,
                                   long rangeEndMillis, Activity activity) {
        long reservationId = task.getAsLong(activity.getString(R.string.task_col_rsv_id));
        // The range end is checked against the stored time column, while the day window below uses
        // the time from TaskListAdapter.taskTime. Filter 2 keeps only tasks with no linked
        // reservation (id -1), filter 1 keeps only linked ones, and other filter values keep both.
        if (task.getAsLong(activity.getString(R.string.task_col_time)) > rangeEndMillis
                || (taskFilter == 2 && reservationId != -1) || (taskFilter == 1 && reservationId == -1)
                || (task.getAsInteger(activity.getString(R.string.task_col_done)) != 0 && includeCompleted == 0))
            return false;
        // The table is indexed by rangeMode 1..4: for example, rangeMode 3 keeps tasks at most 7
        // days from today and rangeMode 1 keeps only today's. Math.abs makes the window reach as
        // far into the past as into the future. Modes outside 1..4 keep only the 5370-day limit.
        int[] days = {0, 0, 1, 7, 31};
        long fromToday = Math.abs(daysFromToday(time));
        return fromToday <= 5370 && (rangeMode < 1 || rangeMode > 4 || fromToday <= days[rangeMode]);
    }

    private static long daysFromToday(long time) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        for (Calendar c : new Calendar[]{today, day}) {
            // Both calendars are moved to noon, so the difference is whole days give or take a
            // daylight-saving hour, which the rounding removes: a 23-hour day gives 0.96, rounded
            // to 1.
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
    }

    /** iCalendar TEXT: backslash, semicolon, comma and line breaks escaped. */
    private static String escape(String text) {
        // Backslash is replaced first so that the backslashes added for the other characters are
        // not doubled. CR is dropped, so a CRLF line break becomes a single escaped \n; for
        // example, "a,b" + CRLF + "c" becomes "a\,b\nc".
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n").replace("\r", "");
    }
}
