/*
 * Reads and writes the services table through the app's database helper. Each method opens the
 * database itself, so callers pass only the context (for the table and column names) and the
 * helper. Rows are matched by _id, bound as a query argument. Lookups close their cursor in
 * finally, so the cursor is released even when reading a row throws.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import gmin.app.reservations.hr2.free.R;

/**
 * The services table: name, description, duration in minutes, price and an active flag.
 */
public class ServiceDao {

    /**
     * The table name comes from a string resource, so every query depends on that resource and not
     * on a literal.
     */
    private static String table(Context context) {
        return context.getString(R.string.tbl_services);
    }

    /** The service's row, or null if there is none. */
    public static ContentValues getService(long id, Context context, AppDatabaseHelper db) {
        // A null column list selects all columns. Because _id is unique, at most one row is read,
        // and an unknown id returns null instead of an empty set.
        Cursor cursor = db.getReadableDatabase().query(table(context), null, "_id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every service, sorted by name. */
    public static ArrayList<PersonRecord> getServices(Context context, AppDatabaseHelper db) {
        ArrayList<PersonRecord> services = new ArrayList<>();
        // Sorting uses the name column with NOCASE, so "apple" and "Banana" keep alphabetical
        // order regardless of letter case.
        Cursor cursor = db.getReadableDatabase().query(table(context), null, null, null, null, null,
                context.getString(R.string.service_name) + " COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                // The id is looked up by column name, so the result does not depend on the table's
                // column order; the full row also goes into the record's values.
                services.add(new PersonRecord(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        CursorRows.read(cursor)));
            }
        } finally {
            cursor.close();
        }
        return services;
    }

    /** Inserts a service and returns its id (-1 on failure). */
    public static long insert(ContentValues values, Context context, AppDatabaseHelper db) {
        // No null-column hack is given, so an empty ContentValues cannot be inserted and yields
        // -1.
        return db.getWritableDatabase().insert(table(context), null, values);
    }

    /** Updates the given columns of the service; returns the number of rows changed. */
    public static int update(long id, ContentValues values, Context context, AppDatabaseHelper db) {
        // Only the columns present in values are changed. An id that matches nothing returns 0 and
        // changes nothing.
        return db.getWritableDatabase().update(table(context), values, "_id = ?",
                new String[] {String.valueOf(id)});
    }

    /** Deletes the service; returns the number of rows deleted. */
    public static int delete(long id, Context context, AppDatabaseHelper db) {
        // The number returned is 0 when no service has that id.
        return db.getWritableDatabase().delete(table(context), "_id = ?", new String[] {String.valueOf(id)});
    }
}
