/*
 * Copies every column of the cursor's current row into a ContentValues under the column's name.
 * The getter is picked from the column's SQLite storage type, so the stored value keeps that type.
 * The cursor must already be on a row, as the loaders in this package ensure with moveToFirst or
 * moveToNext before calling.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Reads the current row of a cursor into ContentValues, keeping each column's type.
 */
public class CursorRows {

    /**
     * Builds a fresh ContentValues for each call, so a caller can change what it gets back without
     * touching the cursor.
     */
    public static ContentValues read(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                // FIELD_TYPE_STRING and any type code not listed above are read as text.
                default:
                    values.put(column, cursor.getString(i));
            }
        }
        return values;
    }
}
