/*
 * Reads and writes rows of the appointments table by their resource names, working in minutes from
 * midnight for times of day. hasConflict and rescheduleAppointment both derive start and end as
 * hour * 60 + minute. A negative hour marks an appointment without a place in the day; the overlap
 * check skips such rows and rescheduling can produce them. saveAppointment updates or inserts a
 * whole value set. cleanup deletes rows by a numeric day key built in the same way from year,
 * month and day.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

/**
 * Writes of placed appointments: the overlap check for a servant's day, saving a value set,
 * moving or freeing an appointment, and the purge of old appointments.
 */
public class AppointmentConflictChecker {

    /**
     * True when [start, start + duration) overlaps another timed appointment of the same servant
     * on that day; the appointment itself (selfId) does not count, nor do all-day entries.
     */
    public static boolean hasConflict(Context context, AppDatabaseHelper db, int year, int month, int day,
                                      int hour, int minute, int durationMinutes, long servantId, long selfId,
                                      ContentValues settings) {
        String[] columns = {context.getString(R.string.appointment_hour), context.getString(R.string.appointment_minute),
                context.getString(R.string.appointment_end_hour), context.getString(R.string.appointment_end_minute)};
        // The filter keeps rows of the same day and servant that have a start hour, are not the
        // checked appointment itself and are not all-day; a NULL all-day flag counts as timed.
        String where = context.getString(R.string.appointment_year) + " = ? AND "
                + context.getString(R.string.appointment_month) + " = ? AND "
                + context.getString(R.string.appointment_day) + " = ? AND "
                + context.getString(R.string.key_servantid) + " = ? AND _id <> ? AND "
                + context.getString(R.string.appointment_hour) + " >= 0 AND ("
                + context.getString(R.string.key_allday) + " IS NULL OR "
                + context.getString(R.string.key_allday) + " <> ?)";
        String[] args = {year + "", month + "", day + "", servantId + "", selfId + "",
                context.getResources().getInteger(R.integer.ALLDAY_TRUE_EVENT) + ""};
        // Example: 9:00 for 30 minutes gives start 540 and end 570.
        int start = hour * 60 + minute;
        int end = start + durationMinutes;
        boolean conflict = false;
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_appointments), columns,
                where, args, null, null, null);
        // The loop stops at the first overlap, and a day with no other rows gives false.
        while (!conflict && cursor.moveToNext()) {
            int otherStart = cursor.getInt(0) * 60 + cursor.getInt(1);
            int otherEnd = cursor.getInt(2) * 60 + cursor.getInt(3);
            // The ranges are half-open: one appointment ending at 570 and another starting at 570
            // do not clash, since 570 < 570 is false, while 540–570 against 560–600 does clash.
            conflict = start < otherEnd && otherStart < end;
        }
        cursor.close();
        return conflict;
    }

    /** Updates the row named by "_id" in the values, or inserts them as a new row; returns the row id. */
    public static long saveAppointment(Context context, AppDatabaseHelper db, ContentValues values) {
        String table = context.getString(R.string.tbl_appointments);
        Long id = values.getAsLong("_id");
        // update returns the number of rows changed; 0 means no row has that id, so the values,
        // _id included, are inserted instead and the new row takes that id.
        if (id != null && db.getWritableDatabase().update(table, values, "_id = ?", new String[]{id + ""}) > 0)
            return id;
        // Without an _id a new row gets the next id; insert returns -1 when it fails.
        return db.getWritableDatabase().insert(table, null, values);
    }

    /**
     * Gives the appointment a new state, date and start, keeping its duration. A negative hour
     * frees it: its date becomes -1, its time of day stays, and the duration is also kept in the
     * duration column.
     */
    public static void rescheduleAppointment(Context context, AppDatabaseHelper db, long id, int state,
                                             int year, int month, int day, int hour, int minute) {
        String table = context.getString(R.string.tbl_appointments);
        String hourCol = context.getString(R.string.appointment_hour), minuteCol = context.getString(R.string.appointment_minute);
        String endHourCol = context.getString(R.string.appointment_end_hour), endMinuteCol = context.getString(R.string.appointment_end_minute);
        String durationCol = context.getString(R.string.key_appointmentduration);

        Cursor cursor = db.getReadableDatabase().query(table, new String[]{hourCol, minuteCol, endHourCol, endMinuteCol, durationCol},
                "_id = ?", new String[]{id + ""}, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // A timed row's duration is end minus start, so 9:15 to 10:00 gives 45; a freed row has a
        // negative hour, so the stored duration column is used instead.
        int duration = cursor.getInt(0) >= 0
                ? (cursor.getInt(2) * 60 + cursor.getInt(3)) - (cursor.getInt(0) * 60 + cursor.getInt(1))
                : cursor.getInt(4);
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.appointment_state), state);
        values.put(context.getString(R.string.appointment_year), year);
        values.put(context.getString(R.string.appointment_month), month);
        values.put(context.getString(R.string.appointment_day), day);
        if (hour < 0) {
            // freed: the appointment keeps its time of day, so the strip of unplaced appointments
            // and a copy into a slot read its duration from start and end
            values.put(durationCol, duration);
        } else {
            values.put(hourCol, hour);
            values.put(minuteCol, minute);
        }
        // For a freed appointment, or a duration of 0 or less, the end columns stay as they are.
        if (hour >= 0 && duration > 0) {
            // the end is capped at midnight of the day, as the add/edit screen does
            int end = Math.min(hour * 60 + minute + duration, 24 * 60);
            // Example: 23:30 with 60 minutes gives 1470, which is capped at 1440 and stored as end
            // hour 24 and end minute 0.
            values.put(endHourCol, end / 60);
            values.put(endMinuteCol, end % 60);
        }
        // Year, month and day are written exactly as passed, also for a freed appointment.
        db.getWritableDatabase().update(table, values, "_id = ?", new String[]{id + ""});
    }

    /**
     * Deletes the appointments dated more than keepDays days before today; keepDays of 0 or less
     * (ALWAYS, or no history setting) keeps everything.
     */
    public static void cleanup(Context context, AppDatabaseHelper db, int keepDays) {
        if (keepDays <= 0)
            return;
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_MONTH, -keepDays);
        // Example: a limit day of month index 2, day 5, in year Y gives Y * 10000 + 205; month and
        // day stay below 100, so the order of keys is the order of days.
        int limitKey = limit.get(Calendar.YEAR) * 10000 + limit.get(Calendar.MONTH) * 100 + limit.get(Calendar.DAY_OF_MONTH);
        String year = context.getString(R.string.appointment_year), month = context.getString(R.string.appointment_month),
                day = context.getString(R.string.appointment_day);
        // year > 0 spares free appointments, whose year is -1. The CAST turns the bound text into
        // a number; otherwise SQLite would compare the integer expression with text and every
        // dated row would count as older.
        db.getWritableDatabase().delete(context.getString(R.string.tbl_appointments),
                year + " > 0 AND _id > 0 AND (" + year + " * 10000 + " + month + " * 100 + " + day + ") < CAST(? AS INTEGER)",
                new String[]{limitKey + ""});
    }
}
