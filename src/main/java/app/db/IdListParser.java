/*
 * Two jobs share this class. It parses the comma-separated id and service lists stored in text
 * columns. It also works on the appointments of one day, which queryDay selects as the rows with
 * that year, month and day in the placed state, sorted by hour and minute. The delete, move and
 * message helpers all start from that query, and they cancel or reschedule reminders through
 * AlarmScheduler as rows change. The remaining methods are single-row reads and writes on the
 * appointments table by "_id".
 */
package app.db;

import alarm.AlarmScheduler;
import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Calendar;

import common.SelectedService;
import popup.SmsPayload;

/**
 * Parses the id lists stored in text columns and extras, and reads and writes the appointments of
 * one day for the main screen's day menu.
 */
public class IdListParser {

    /**
     * Parses a comma-separated id list such as "12,15". Entries that are not whole numbers are
     * skipped, so null, "" or "?" give an empty list.
     */
    public static ArrayList<Long> parseIds(String idList) {
        ArrayList<Long> ids = new ArrayList<>();
        if (idList == null) {
            return ids;
        }
        // Each part is trimmed before parsing. For example, "12, x,15" gives [12, 15]; "x" throws
        // and is skipped.
        for (String part : idList.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /**
     * Parses a service code "id:count:price,..." (for example "4:1:25.0,9:1:-1.0") into the
     * selected services, in order. The duration is left 0 and a missing price is -1 (the
     * service's own price). Entries without a numeric id are skipped.
     */
    public static ArrayList<SelectedService> parseServices(String serviceCode) {
        ArrayList<SelectedService> services = new ArrayList<>();
        if (serviceCode == null) {
            return services;
        }
        for (String entry : serviceCode.split(",")) {
            // Fields are separated by ":". The count in field 1 is not read. "9" alone gives id 9
            // with price -1, and an unparsable price drops the whole entry.
            String[] fields = entry.split(":");
            try {
                long id = Long.parseLong(fields[0].trim());
                double price = fields.length > 2 ? Double.parseDouble(fields[2].trim()) : -1;
                services.add(new SelectedService(id, 0, price));
            } catch (NumberFormatException ignored) {
            }
        }
        return services;
    }

    // ---- the appointments of one day (the main screen's day menu) -------------------------------

    /** The first note of the list: its row of the notes table, text under "txt"; null when the list names none. */
    public static ContentValues loadNote(String noteIdList, Context context, AppDatabaseHelper db) {
        // Only the first id counts; any others in the list are ignored.
        ArrayList<Long> ids = parseIds(noteIdList);
        return ids.isEmpty() ? null : NoteStore.loadNote(ids.get(0), context, db);
    }

    /** The placed appointments of the day, in start order. */
    public static Cursor queryDay(Context context, AppDatabaseHelper db, String[] columns, int year, int month, int day) {
        // Only rows in the stateFixed state are returned. The month is matched as stored, so it
        // uses the same 0-based numbering as callers pass in.
        return db.getReadableDatabase().query(context.getString(R.string.tbl_appointments), columns,
                context.getString(R.string.appointment_year) + " = ? AND " + context.getString(R.string.appointment_month)
                        + " = ? AND " + context.getString(R.string.appointment_day) + " = ? AND "
                        + context.getString(R.string.appointment_state) + " = ?",
                new String[]{year + "", month + "", day + "", context.getResources().getInteger(R.integer.stateFixed) + ""},
                null, null, context.getString(R.string.appointment_hour) + ", " + context.getString(R.string.appointment_minute));
    }

    /** A day before today takes no changes. */
    public static boolean isDayBlocked(Context context, AppDatabaseHelper db, int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        // The Calendar is lenient, so an out-of-range day rolls over before the comparison. For
        // example, January 32 becomes February 1.
        date.set(year, month, day);
        // Compares the dates as yyyy*10000 + month*100 + day. For example, 2024/0/14 gives
        // 20240014, which is below 20240015 for 2024/0/15, so that day is blocked.
        return date.get(Calendar.YEAR) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DAY_OF_MONTH)
                < today.get(Calendar.YEAR) * 10000 + today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH);
    }

    /** Deletes the day's placed appointments and cancels their reminders. */
    public static void deleteDayAppointments(Context context, AppDatabaseHelper db, int year, int month, int day) {
        Cursor cursor = queryDay(context, db, new String[]{"_id"}, year, month, day);
        while (cursor.moveToNext()) {
            // The reminder is cancelled before the row is deleted, while the row still exists.
            AlarmScheduler.scheduleAlarm(cursor.getLong(0), AlarmScheduler.MODE_CANCEL, context, db);
            db.getWritableDatabase().delete(context.getString(R.string.tbl_appointments), "_id = ?",
                    new String[]{cursor.getLong(0) + ""});
        }
        cursor.close();
    }

    /** Moves the placed appointments of the date y/m/d to the day fy/fm/fd, at the same times. */
    public static void setFromDate(Context context, AppDatabaseHelper db, int fy, int fm, int fd, int y, int m, int d) {
        // Passes the date arguments in reverse order, so the rows of y/m/d end up on fy/fm/fd.
        moveDay(context, db, y, m, d, fy, fm, fd);
    }

    /** Moves the placed appointments of the day fy/fm/fd to the date y/m/d, at the same times. */
    public static void setToDate(Context context, AppDatabaseHelper db, int fy, int fm, int fd, int y, int m, int d) {
        moveDay(context, db, fy, fm, fd, y, m, d);
    }

    private static void moveDay(Context context, AppDatabaseHelper db, int fromYear, int fromMonth, int fromDay,
                                int toYear, int toMonth, int toDay) {
        // All ids are collected and the cursor is closed before any update. The updates change the
        // very columns the day query filters on.
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = queryDay(context, db, new String[]{"_id"}, fromYear, fromMonth, fromDay);
        while (cursor.moveToNext())
            ids.add(cursor.getLong(0));
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.appointment_year), toYear);
        values.put(context.getString(R.string.appointment_month), toMonth);
        values.put(context.getString(R.string.appointment_day), toDay);
        for (long id : ids) {
            db.getWritableDatabase().update(context.getString(R.string.tbl_appointments), values, "_id = ?",
                    new String[]{id + ""});
            // Called after the row already has its new date, so the reminder is set for the new
            // date.
            AlarmScheduler.scheduleAlarm(id, AlarmScheduler.MODE_SET, context, db);
        }
    }

    /**
     * The day's confirmation messages: one per customer of the day's appointments who has a
     * mobile number, with the customer's name and the appointment's time.
     */
    public static SmsPayload buildSmsPayload(Context context, AppDatabaseHelper db, int year, int month, int day) {
        SmsPayload payload = new SmsPayload();
        // A customer in several of the day's appointments gets one message. It uses the time of
        // their earliest appointment, because the rows come sorted by start time.
        ArrayList<Long> done = new ArrayList<>();
        Cursor cursor = queryDay(context, db, new String[]{context.getString(R.string.appointment_id_list),
                context.getString(R.string.appointment_hour), context.getString(R.string.appointment_minute)}, year, month, day);
        while (cursor.moveToNext()) {
            // Column 0 is the appointment's id list. Columns 1 and 2 are its hour and minute.
            for (long personId : parseIds(cursor.getString(0))) {
                ContentValues person = AppointmentQueries.getCustomer(personId, context, db);
                if (person == null || done.contains(personId))
                    continue;
                String number = person.getAsString(context.getString(R.string.CITypeColSMS));
                if (number.trim().isEmpty())
                    continue;
                done.add(personId);
                // The name comes from formatPersonName with form 2. The message is the mrng string
                // followed by the start time.
                payload.add(AppointmentQueries.formatPersonName(context, db, personId, 2), number,
                        context.getString(R.string.mrng) + " " + DateFormatter.formatStartTime(context, cursor.getInt(1), cursor.getInt(2)));
            }
        }
        cursor.close();
        return payload;
    }

    /** Bit 1: a customer of the list has an e-mail address; bit 2: one has a mobile number. */
    public static int getFlags(String idList, Context context, AppDatabaseHelper db) {
        // The flags are OR-ed over all customers. For example, one customer with only an e-mail
        // address and another with only a mobile number gives 1 | 2 = 3.
        int flags = 0;
        for (long personId : parseIds(idList)) {
            ContentValues person = AppointmentQueries.getCustomer(personId, context, db);
            if (person == null)
                continue;
            if (!person.getAsString(context.getString(R.string.CITypeColEmail)).trim().isEmpty())
                flags |= 1;
            if (!person.getAsString(context.getString(R.string.CITypeColSMS)).trim().isEmpty())
                flags |= 2;
        }
        return flags;
    }

    /** The appointment row (every column, "_id" too), or null when there is no such row. */
    public static ContentValues loadAppointment(long id, Context context, AppDatabaseHelper db) {
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_appointments), null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Inserts an appointment row (an "_id" in the values is kept); returns its id. */
    public static long insertAppointment(ContentValues values, Context context, AppDatabaseHelper db) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, for example when the
        // values hold an "_id" that is already taken.
        return db.getWritableDatabase().insert(context.getString(R.string.tbl_appointments), null, values);
    }

    public static void updateAppointment(long id, ContentValues values, Context context, AppDatabaseHelper db) {
        db.getWritableDatabase().update(context.getString(R.string.tbl_appointments), values, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    public static void deleteAppointment(long id, Context context, AppDatabaseHelper db) {
        db.getWritableDatabase().delete(context.getString(R.string.tbl_appointments), "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /** True when appointments are stored (the new-appointment placeholder row 0 not counted). */
    public static boolean hasItems(Context context, AppDatabaseHelper db) {
        // The "_id > 0" condition leaves out the placeholder row 0.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(),
                context.getString(R.string.tbl_appointments), "_id > ?", new String[]{"0"}) > 0;
    }
}
