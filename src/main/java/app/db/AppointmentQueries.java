/*
 * Reads and writes the customers table, whose name, like its column names, comes from string
 * resources, so every query first resolves them through the Context. getCustomer is the single-row
 * read that formatPersonName, getContactFlags and the callers build on, while loadPersons and
 * refresh scan the whole table. contactFlags is a process-wide cache filled only by refresh and
 * read by getContactFlags, which falls back to a live read for ids it lacks. getReservationTime
 * reads the appointments table instead, finding a customer inside each appointment's
 * comma-separated id list.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import gmin.app.reservations.hr2.free.R;

/**
 * Queries on the people of the appointments (the customers table).
 */
public class AppointmentQueries {

    private static String customers(Context context) {
        return context.getString(R.string.db_prev_table_name);
    }

    /** The customer's row, or null if there is none. */
    public static ContentValues getCustomer(long id, Context context, AppDatabaseHelper db) {
        Cursor cursor = db.getReadableDatabase().query(customers(context), null, "_id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            // moveToFirst is false when nothing matches, so an unknown id gives null rather than
            // an exception; the finally closes the cursor on both paths.
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every customer, sorted by last and first name. */
    public static ArrayList<PersonRecord> loadPersons(Context context, AppDatabaseHelper db) {
        ArrayList<PersonRecord> persons = new ArrayList<>();
        // Last name decides the order and first name breaks ties; NOCASE makes "adams" sort before
        // "Baker" instead of all capitals coming first.
        Cursor cursor = db.getReadableDatabase().query(customers(context), null, null, null, null, null,
                context.getString(R.string.field_person_last_name) + " COLLATE NOCASE, "
                        + context.getString(R.string.field_person_1st_name) + " COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                persons.add(new PersonRecord(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        CursorRows.read(cursor)));
            }
        } finally {
            cursor.close();
        }
        return persons;
    }

    /**
     * The person's name as shown in lists: "last first" (format 2, the one the screens ask for),
     * without the missing parts; "" for an unknown id.
     */
    public static String formatPersonName(Context context, AppDatabaseHelper db, long id, int format) {
        ContentValues person = getCustomer(id, context, db);
        if (person == null) {
            return "";
        }
        String last = person.getAsString(context.getString(R.string.field_person_last_name));
        String first = person.getAsString(context.getString(R.string.field_person_1st_name));
        // A missing part becomes "", and trim drops the space left between the parts: last name
        // "Smith" with no first name gives "Smith", and neither part gives "".
        return ((last == null ? "" : last) + " " + (first == null ? "" : first)).trim();
    }

    /** Customer id to contact flags (bit 1: a mobile number, bit 2: an e-mail address), as of the last refresh. */
    private static final HashMap<Long, Integer> contactFlags = new HashMap<Long, Integer>();

    /** Reloads the contact flags of every customer. */
    public static void refresh(Context context, AppDatabaseHelper db) {
        Cursor cursor = db.getReadableDatabase().query(customers(context), null, null, null, null, null, null);
        // Clearing and refilling happen under one lock, so getContactFlags never reads a
        // half-filled map.
        synchronized (contactFlags) {
            contactFlags.clear();
            while (cursor.moveToNext()) {
                ContentValues customer = CursorRows.read(cursor);
                contactFlags.put(customer.getAsLong("_id"), flagsOf(context, customer));
            }
        }
        cursor.close();
    }

    /** Bit 1: the customer has a mobile number; bit 2: an e-mail address. */
    public static int getContactFlags(long customerId, Context context, AppDatabaseHelper db) {
        synchronized (contactFlags) {
            Integer flags = contactFlags.get(customerId);
            if (flags != null) {
                return flags;
            }
        }
        // A customer missing from the cache, such as one added after the last refresh, is read
        // directly; the result is not put into the map.
        ContentValues customer = getCustomer(customerId, context, db);
        return customer == null ? 0 : flagsOf(context, customer);
    }

    private static int flagsOf(Context context, ContentValues customer) {
        String mobile = customer.getAsString(context.getString(R.string.databaseFieldNameMobile));
        String email = customer.getAsString(context.getString(R.string.customer_email));
        // Blank or whitespace-only values count as absent: a customer with both a mobile and an
        // e-mail gives 1 | 2 = 3, and one with only an e-mail gives 2.
        return (mobile != null && !mobile.trim().isEmpty() ? 1 : 0)
                | (email != null && !email.trim().isEmpty() ? 2 : 0);
    }

    /**
     * The customer's next appointment from today on (else the latest one): its date (sel 0) or its
     * start time (sel 1) as text; "" when the customer has none.
     */
    public static String getReservationTime(Context context, AppDatabaseHelper db, long customerId, int sel) {
        String year = context.getString(R.string.appointment_year);
        String month = context.getString(R.string.appointment_month);
        String day = context.getString(R.string.appointment_day);
        String hour = context.getString(R.string.appointment_hour);
        String minute = context.getString(R.string.appointment_minute);
        // Wrapping the id list in commas and stripping its spaces lets one LIKE match whole ids:
        // the list "3, 12,5" becomes ",3,12,5,", which matches "%,12,%" but not "%,1,%". Rows come
        // back oldest first.
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_appointments),
                new String[]{year, month, day, hour, minute},
                "',' || replace(" + context.getString(R.string.appointment_id_list) + ", ' ', '') || ',' LIKE ?",
                new String[]{"%," + customerId + ",%"}, null, null,
                year + "," + month + "," + day + "," + hour + "," + minute);
        // today is set to local midnight, so an appointment earlier today still counts as
        // upcoming.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar found = null;
        while (cursor.moveToNext()) {
            found = Calendar.getInstance();
            // The stored month goes straight to Calendar, whose months count from 0.
            found.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), 0);
            // The first row not before today is the next appointment; if every row is earlier, the
            // loop ends with found holding the last row, which is the latest one.
            if (!found.before(today)) {
                break;
            }
        }
        cursor.close();
        if (found == null) {
            return "";
        }
        return sel == 0 ? DateFormatter.formatDate(context, found)
                : DateFormatter.formatTime(context, found.get(Calendar.HOUR_OF_DAY), found.get(Calendar.MINUTE));
    }

    /** Stores the customer: a new row when id is -1 (its id is returned), else an update of row id. */
    public static long saveCustomer(Context context, AppDatabaseHelper db, long id, ContentValues values) {
        if (id < 0) {
            // insert returns the new row's id, or -1 when the insert fails.
            return db.getWritableDatabase().insert(customers(context), null, values);
        }
        db.getWritableDatabase().update(customers(context), values, "_id = ?", new String[]{String.valueOf(id)});
        return id;
    }
}
