/*
 * Reads and updates notes by row id in the table named by the text_notes resource. Rows are
 * converted by CursorRows.read so the column types are kept. IdListParser.loadNote reaches this
 * class after picking the first id from a stored list.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2.free.R;

/**
 * The notes table (record type text_notes): read and update one note by its row id.
 */
public class NoteStore {

    private static String table(Context context) {
        return context.getString(R.string.text_notes);
    }

    /** The note's row, or null if there is none. */
    public static ContentValues loadNote(long rowId, Context context, AppDatabaseHelper db) {
        // The id goes in as a bound argument; an id with no row gives null.
        Cursor cursor = db.getReadableDatabase().query(table(context), null, "_id = ?",
                new String[] {String.valueOf(rowId)}, null, null, null);
        try {
            // The finally block closes the cursor even when reading the row throws.
            return cursor.moveToFirst() ? CursorRows.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Writes the given columns into the note; returns the number of rows changed. */
    public static int updateNote(long rowId, ContentValues values, Context context, AppDatabaseHelper db) {
        // Only the supplied columns change. An id with no row changes nothing and returns 0.
        return db.getWritableDatabase().update(table(context), values, "_id = ?",
                new String[] {String.valueOf(rowId)});
    }
}
