/*
 * Reads and writes the per-weekday rules kept in the preferences table, where rows are found by
 * the day_of_week_key column. Each row is turned into ContentValues by CursorRows.read, so the
 * column types are kept. The loaders close their cursor even when reading throws. The update
 * writes only the columns the caller supplies.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import gmin.app.reservations.hr2.free.R;

/**
 * The rules of the weekdays, one row per Calendar.DAY_OF_WEEK (1 = Sunday ... 7 = Saturday):
 * whether it is a working day and its working period (start hour and minute, end hour and minute).
 */
public class DayOfWeekRules {

    /**
     * The table and column names come from string resources, so every query here uses the same
     * names as the rest of the app.
     */
    private static String table(Context context) {
        return context.getString(R.string.db_table_preferences);
    }

    private static String dayColumn(Context context) {
        return context.getString(R.string.day_of_week_key);
    }

    /** The row of the weekday, or null if there is none. */
    public static ContentValues getDay(int dayOfWeek, Context context, AppDatabaseHelper db) {
        // The weekday goes in as a bound argument. A number with no row gives null rather than an
        // exception.
        Cursor cursor = db.getReadableDatabase().query(table(context), null, dayColumn(context) + " = ?",
                new String[] {String.valueOf(dayOfWeek)}, null, null, null);
        try {
            // If more than one row has the weekday, only the first is returned.
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** The rows of all weekdays, in day order. */
    public static ArrayList<ContentValues> getDayRules(Context context, AppDatabaseHelper db) {
        ArrayList<ContentValues> days = new ArrayList<>();
        // Sorted by the day column, so with all seven rows present, index 0 is Sunday (1) and
        // index 6 is Saturday (7).
        Cursor cursor = db.getReadableDatabase().query(table(context), null, null, null, null, null,
                dayColumn(context));
        try {
            while (cursor.moveToNext()) {
                days.add(CursorRows.read(cursor));
            }
        } finally {
            cursor.close();
        }
        return days;
    }

    /** Writes the given columns into the weekday's row; returns the number of rows changed. */
    public static int updateDay(int dayOfWeek, ContentValues values, Context context, AppDatabaseHelper db) {
        // The result is 0 when no row has this weekday; no row is inserted in that case.
        return db.getWritableDatabase().update(table(context), values, dayColumn(context) + " = ?",
                new String[] {String.valueOf(dayOfWeek)});
    }
}
