/*
 * Reads and writes timeline rows by row id through the app's database helper. Table and column
 * names come from string resources, which is why each method needs an Activity. Query results are
 * wrapped as PersonRecord, carrying the row id and every column, and lookups close their cursor in
 * finally.
 */
package app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import gmin.app.reservations.hr2.free.R;

/**
 * The entries of the customers' timelines (table tbl_timeline): who (tb_tmln_pr_id), when
 * (tb_tmln_dt, ms), a short text (tb_tmln_extra2) and a text (tb_tmln_info).
 */
public class TimelineEntries {

    private static String table(Activity activity) {
        return activity.getString(R.string.tbl_timeline);
    }

    /**
     * The id column name is resolved from a resource rather than assumed to be _id.
     */
    private static String byId(Activity activity) {
        return activity.getString(R.string.col_row_id) + " = ?";
    }

    /**
     * The person's entries from fromMs to toMs (both included), oldest first. A non-empty filter
     * (a LIKE pattern whose % and _ are escaped with a backslash) keeps the entries whose short
     * text or text contains it.
     */
    public static ArrayList<PersonRecord> query(Activity activity, AppDatabaseHelper db, long personId,
                                                long fromMs, long toMs, String filter) {
        String dt = activity.getString(R.string.tb_tmln_dt);
        // BETWEEN includes both ends. For example, fromMs 1000 and toMs 2000 keep entries at
        // exactly 1000 and at exactly 2000.
        String where = activity.getString(R.string.tb_tmln_pr_id) + " = ? AND " + dt + " BETWEEN ? AND ?";
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(personId));
        args.add(String.valueOf(fromMs));
        args.add(String.valueOf(toMs));
        // The filter is placed into the pattern as given, so the caller must escape % and _ and a
        // backslash itself; only the surrounding % wildcards are added here.
        if (filter != null && !filter.isEmpty()) {
            where += " AND (" + activity.getString(R.string.tb_tmln_extra2) + " LIKE ? ESCAPE '\\' OR "
                    + activity.getString(R.string.tb_tmln_info) + " LIKE ? ESCAPE '\\')";
            // The same pattern is added twice because the clause has two placeholders, one for
            // each column.
            args.add("%" + filter + "%");
            args.add("%" + filter + "%");
        }
        ArrayList<PersonRecord> entries = new ArrayList<>();
        String id = activity.getString(R.string.col_row_id);
        Cursor cursor = db.getReadableDatabase().query(table(activity), null, where,
                args.toArray(new String[0]), null, null, dt + ", " + id);
        try {
            while (cursor.moveToNext()) {
                entries.add(new PersonRecord(cursor.getLong(cursor.getColumnIndexOrThrow(id)), CursorRows.read(cursor)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /** The entry's columns, or null when there is no such entry. */
    public static ContentValues getEntry(long id, Activity activity, AppDatabaseHelper db) {
        // An id matching nothing gives null rather than empty values.
        Cursor cursor = db.getReadableDatabase().query(table(activity), null, byId(activity),
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static long insert(ContentValues values, Activity activity, AppDatabaseHelper db) {
        // Returns the new row id, or -1 if SQLite rejects the row.
        return db.getWritableDatabase().insert(table(activity), null, values);
    }

    public static int update(long id, ContentValues values, Activity activity, AppDatabaseHelper db) {
        // Only the columns present in values change; the result is the number of rows updated, 0
        // for an unknown id.
        return db.getWritableDatabase().update(table(activity), values, byId(activity),
                new String[] {String.valueOf(id)});
    }

    public static int delete(long id, Activity activity, AppDatabaseHelper db) {
        // Returns the number of rows deleted, 0 when the id does not exist.
        return db.getWritableDatabase().delete(table(activity), byId(activity), new String[] {String.valueOf(id)});
    }
}
