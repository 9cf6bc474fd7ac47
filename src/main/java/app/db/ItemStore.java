/*
 * Stores and serializes rows of the table named by R.string.tbl_timeline, each holding a
 * tmln_col_pr_id value, a tmln_col_dt value and a tmln_col_info text. listAll collects every row
 * id, rereads each row through readValues and turns it into one tagged text line whose three
 * fields pass through ValueCodec.encode. insertParsed does the reverse: it takes the pieces of
 * such a line, decodes the fields with ValueCodec.decode and hands them to insert under the
 * original row id. No state is kept between calls; the Context only resolves table, column and tag
 * strings, and the helper supplies the database.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class ItemStore {

    /**
     * SQLiteDatabase.delete returns the count of removed rows, which is never negative, so this
     * yields true whenever the delete does not throw, including on an already empty table.
     */
    public static boolean deleteAll (Context context, AppDatabaseHelper helper) {
        String table = context.getString(R.string.tbl_timeline);
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.delete(table, null, null);
        if (rows >= 0) return true;
        return false;
    }

    /**
     * Matches on tmln_col_pr_id rather than the row id, so every row sharing that value is removed
     * in one call; a value with no rows removes nothing and raises no error.
     */
    public static void deleteById (long id, Context context, AppDatabaseHelper helper) {
        String table = context.getString(R.string.tbl_timeline);
        String selection = context.getString(R.string.tmln_col_pr_id) + " = ?";
        String[] selectionArgs = {""+id};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
    }

    /**
     * Builds one string per row in the order the unsorted query returns them, and returns null
     * rather than an empty list when the cursor is null or the table has no rows.
     */
    public static ArrayList listAll(Context context, AppDatabaseHelper helper) {
        ArrayList list = new ArrayList();

        String table = context.getString(R.string.tbl_timeline);
        String id = context.getString(R.string.col_row_id);
        // Only the row id is fetched here; the field values come from a separate readValues query
        // for each row.
        String[] projection = {
                id
        };

        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor c = db.query(
                table,                     // The table to query
                projection,
                null,                   // no WHERE clause
                null,                   // no WHERE arguments
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null,                   // no sort order
                null                    // no limit
        );

        String recordOpen = context.getString(R.string.bkp_rec_open);
        String headerOpen = context.getString(R.string.bkp_hdr_open);
        String fieldClose = context.getString(R.string.bkp_field_close);
        String tagEnd = context.getString(R.string.bkp_close);
        String fieldOpen = context.getString(R.string.bkp_field_open);
        String recordClose = context.getString(R.string.bkp_rec_close);


        // header, prepended to the first line only
        String line = headerOpen + context.getString(R.string.bkp_tag_timeline) + context.getString(R.string.bkp_hdr_close);

        if (!(c != null && c.moveToFirst())) {
            list = null;
        }
        else {
            int arrlocation = 0;
            do {
                Long rowId = new Long(c.getLong(c.getColumnIndex(context.getString(R.string.col_row_id))));
                line = line + recordOpen + rowId + tagEnd;
                ContentValues values = readValues(rowId, context, helper);
                PersonRecord item = new PersonRecord(rowId, values);
                // Each field is written as fieldOpen + index + tagEnd, the encoded value, then
                // fieldClose + index + tagEnd; indexes 0, 1 and 2 stand for tmln_col_pr_id,
                // tmln_col_dt and tmln_col_info, and insertParsed relies on the same indexes.
                line = line + fieldOpen + "0" + tagEnd;
                // Concatenating with "" turns a missing value, for which getAsLong gives null,
                // into the text "null" before it is encoded.
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(R.string.tmln_col_pr_id))) + fieldClose + "0" + tagEnd;
                line = line + fieldOpen + "1" + tagEnd;
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(R.string.tmln_col_dt))) + fieldClose + "1" + tagEnd;
                line = line + fieldOpen + "2" + tagEnd;
                line = line + ValueCodec.encode("" + item.getValues().getAsString(context.getString(R.string.tmln_col_info))) + fieldClose + "2" + tagEnd;

                line = line + recordClose;
                list.add(arrlocation++,line);
                // Clearing the buffer after each add keeps the header on the first element only;
                // the second and later elements start directly with recordOpen.
                line = "";
            }
            while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Returns the tmln_col_pr_id, tmln_col_dt and tmln_col_info values of the first row whose
     * col_row_id equals id, or null when no such row exists; the row id itself is not put into the
     * result.
     */
    public static ContentValues readValues (long id, Context context, AppDatabaseHelper helper) {
        ContentValues values = new ContentValues();

        String table = context.getString(R.string.tbl_timeline);
        String[] projection = {
                "*"
        };

        String selection = context.getString(R.string.col_row_id) + " = ?";
        String[] selectionArgs = {""+id};
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor c = db.query(
                table,                     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null,                   // The sort order
                null                    // no limit
        );

        if (c != null && c.moveToFirst()) {
            long personId = c.getLong(c.getColumnIndex(context.getString(R.string.tmln_col_pr_id)));
            long dateTime = c.getLong(c.getColumnIndex(context.getString(R.string.tmln_col_dt)));
            String info = c.getString(c.getColumnIndex(context.getString(R.string.tmln_col_info)));

            values.put(context.getString(R.string.tmln_col_pr_id), personId);
            values.put(context.getString(R.string.tmln_col_dt), dateTime);
            values.put(context.getString(R.string.tmln_col_info), info);
        }
        else {
            values = null;
        }
        if (c != null) {
            c.close();
        }

        return values;
    }

    public static long insert(ContentValues values, Context context, AppDatabaseHelper helper) {
        long newRowId = 0;
        String table = context.getString(R.string.tbl_timeline);
        SQLiteDatabase db = helper.getWritableDatabase();
        // insertOrThrow throws an SQLException on failure instead of returning -1, so the initial
        // 0 is always replaced by a real row id when this returns.
        newRowId = db.insertOrThrow(
                table,
                null,
                values);

        return newRowId;
    }

    /**
     * Each piece is matched by its field opening prefix, so pieces may come in any order, pieces
     * matching no prefix such as record tags are ignored, and a field with no piece is simply left
     * out of the insert.
     */
    public static void insertParsed(Context context, AppDatabaseHelper helper, long rowId, String[] line) {
        ContentValues values = new ContentValues();
        String fieldOpen = context.getString(R.string.bkp_field_open);
        String tagEnd = context.getString(R.string.bkp_close);
        try {
            // The caller's row id is stored first so the restored row keeps the id it was written
            // with.
            values.put(context.getString(R.string.col_row_id), rowId);
            String item;
            for (int i = 0; i < line.length; i++) {
                item = line[i];
                // The value is everything after the first '>' in the piece, so the piece must end
                // right after the encoded value; a piece fieldOpen + "0" + tagEnd followed by the
                // encoding of "42" decodes to "42" and becomes the Long 42.
                if (item.startsWith(fieldOpen+"0" + tagEnd)) {
                    values.put(context.getString(R.string.tmln_col_pr_id),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(fieldOpen+"1" + tagEnd)) {
                    values.put(context.getString(R.string.tmln_col_dt),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(fieldOpen+"2" + tagEnd)) {
                    values.put(context.getString(R.string.tmln_col_info),
                            ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length())));
                }
            }
        }
        catch(Exception exception) {
            // A failure while building the values, such as new Long throwing NumberFormatException
            // on non-numeric text, drops the whole row; no partial row is inserted.
            values = null;
        }
        if (values != null) {
            // The insert runs outside the try, so an SQLException from insertOrThrow, for example
            // on a constraint failure, reaches the caller.
            insert(values, context, helper);
        }
    }
}
