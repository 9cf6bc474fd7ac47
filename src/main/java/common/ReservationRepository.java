/*
 * Static reads of the appointments table used by the to-do list. getReservation delegates to
 * IdListParser.loadAppointment. getInRange turns both time limits into the same number that its
 * SQL computes from each row's date columns, so a single BETWEEN selects the range.
 */
package common;

import app.db.AppDatabaseHelper;
import app.db.CursorRows;
import app.db.IdListParser;
import app.db.PersonRecord;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads reservations (the appointments table) for the to-do list: one by id, or those whose start
 * lies in a time range. Free (unscheduled) reservations have no date and are never in a range.
 */
public abstract class ReservationRepository {

    /** The reservation's columns, or null when there is no such reservation. */
    public static ContentValues getReservation(long id, Activity context, AppDatabaseHelper helper) {
        return IdListParser.loadAppointment(id, context, helper);
    }

    /** Reservations starting between fromMs and toMs (local time, to the minute), earliest first. */
    public static ArrayList<PersonRecord> getInRange(Activity context, AppDatabaseHelper helper, long fromMs, long toMs) {
        // year, month, day, hour and minute as one sortable number: yyyy mm dd hh mm
        String start = context.getString(R.string.appointment_year) + " * 100000000 + "
                + context.getString(R.string.appointment_month) + " * 1000000 + "
                + context.getString(R.string.appointment_day) + " * 10000 + "
                + context.getString(R.string.appointment_hour) + " * 100 + "
                + context.getString(R.string.appointment_minute);
        ArrayList<PersonRecord> list = new ArrayList<PersonRecord>();
        // Both ends are inclusive. The arguments are bound as text, and the CAST makes SQLite
        // compare them as numbers with the computed key; rows come sorted by that key.
        Cursor c = helper.getReadableDatabase().query(context.getString(R.string.tbl_appointments), null,
                start + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)", new String[]{"" + startKey(fromMs), "" + startKey(toMs)},
                null, null, start);
        String id = context.getString(R.string.col_row_id);
        while (c.moveToNext()) {
            list.add(new PersonRecord(c.getLong(c.getColumnIndexOrThrow(id)), CursorRows.read(c)));
        }
        c.close();
        return list;
    }

    private static long startKey(long ms) {
        // Uses the device's default time zone. For example, day 5 of month 3 in year Y at 14:07
        // gives Y*100000000 + 3051407. The long factors keep the year term from overflowing int.
        // Calendar.MONTH counts January as 0.
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(ms);
        return ca.get(Calendar.YEAR) * 100000000L + ca.get(Calendar.MONTH) * 1000000L
                + ca.get(Calendar.DAY_OF_MONTH) * 10000L + ca.get(Calendar.HOUR_OF_DAY) * 100L + ca.get(Calendar.MINUTE);
    }
}
