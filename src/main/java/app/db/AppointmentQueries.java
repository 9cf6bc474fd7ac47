package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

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
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every customer, sorted by last and first name. */
    public static ArrayList<PersonRecord> loadPersons(Context context, AppDatabaseHelper db) {
        ArrayList<PersonRecord> persons = new ArrayList<>();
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
        return ((last == null ? "" : last) + " " + (first == null ? "" : first)).trim();
    }
}
