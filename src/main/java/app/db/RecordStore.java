/*
 * Stores and serializes rows of the table named by R.string.tbl_services, each carrying
 * svc_col_id, svc_col_duration, svc_col_name, svc_col_enabled and svc_col_price. listAll gathers
 * the row ids, rereads each row with readValues and writes it as one tagged text line with five
 * ValueCodec-encoded fields indexed 0 to 4. insertParsed takes the pieces of such a line, decodes
 * each field back to its column type and inserts it under the original row id. The field indexes
 * and their types must stay the same in listAll, readValues and insertParsed, or a written line
 * will not read back into the right columns.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class RecordStore {

    /**
     * Returns true whenever delete does not throw, because the removed-row count it checks is
     * never negative; an empty table also yields true.
     */
    public static boolean deleteAll (Context context, AppDatabaseHelper helper) {
        String table = context.getString(R.string.tbl_services);
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.delete(table, null, null);
        if (rows >= 0) return true;
        return false;
    }

    /**
     * Deletes by svc_col_id, so every row with that value goes at once, and an unknown id removes
     * nothing without error.
     */
    public static void deleteById (long id, Context context, AppDatabaseHelper helper) {
        String table = context.getString(R.string.tbl_services);
        String selection = context.getString(R.string.svc_col_id) + " = ?";
        String[] selectionArgs = {""+id};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
    }

    /**
     * Returns null rather than an empty list when the cursor is null or the table is empty;
     * otherwise one string per row, with the header only on the first.
     */
    public static ArrayList listAll(Context context, AppDatabaseHelper helper) {
        ArrayList list = new ArrayList();

        String table = context.getString(R.string.tbl_services);
        String id = context.getString(R.string.col_row_id);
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
        String line = headerOpen + context.getString(R.string.bkp_tag_services) + context.getString(R.string.bkp_hdr_close);

        if (!(c != null && c.moveToFirst())) {
            list = null;
        }
        else {
            int arrlocation = 0;
            do {
                // The row id drives a second query per row through readValues, so building the
                // list costs one query plus one per row.
                Long rowId = new Long(c.getLong(c.getColumnIndex(context.getString(R.string.col_row_id))));
                line = line + recordOpen + rowId + tagEnd;
                ContentValues values = readValues(rowId, context, helper);
                PersonRecord item = new PersonRecord(rowId, values);
                line = line + fieldOpen + "0" + tagEnd;
                // Fields 0 to 2 hold svc_col_id, svc_col_duration and svc_col_name, each wrapped
                // as fieldOpen + index + tagEnd, encoded value, fieldClose + index + tagEnd.
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(R.string.svc_col_id))) + fieldClose + "0" + tagEnd;
                line = line + fieldOpen + "1" + tagEnd;
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(R.string.svc_col_duration))) + fieldClose + "1" + tagEnd;
                line = line + fieldOpen + "2" + tagEnd;
                line = line + ValueCodec.encode("" + item.getValues().getAsString(context.getString(R.string.svc_col_name))) + fieldClose + "2" + tagEnd;

                line = line + fieldOpen + "3" + tagEnd;
                // Field 3 is the int svc_col_enabled and field 4 the double svc_col_price; a price
                // of 12.5 is written as the encoding of "12.5", which new Double reads back in
                // insertParsed.
                line = line + ValueCodec.encode("" + item.getValues().getAsInteger(context.getString(R.string.svc_col_enabled))) + fieldClose + "3" + tagEnd;
                line = line + fieldOpen + "4" + tagEnd;
                line = line + ValueCodec.encode("" + item.getValues().getAsDouble(context.getString(R.string.svc_col_price))) + fieldClose + "4" + tagEnd;

                line = line + recordClose;
                list.add(arrlocation++,line);
                // Resetting the buffer after each element stops the header from repeating on later
                // elements.
                line = "";
            }
            while (c.moveToNext());
        }
        // The cursor is closed whether or not any rows were read; the database is left open for
        // the helper.
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Reads the five service columns of the first row whose col_row_id equals id into a new
     * ContentValues, or returns null when no row matches; the row id is not included.
     */
    public static ContentValues readValues (long id, Context context, AppDatabaseHelper helper) {
        ContentValues values = new ContentValues();

        String table = context.getString(R.string.tbl_services);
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
            long serviceId = c.getLong(c.getColumnIndex(context.getString(R.string.svc_col_id)));
            long duration = c.getLong(c.getColumnIndex(context.getString(R.string.svc_col_duration)));
            String name = c.getString(c.getColumnIndex(context.getString(R.string.svc_col_name)));

            // svc_col_enabled is read as an int and svc_col_price as a double, matching the
            // getAsInteger and getAsDouble calls used when listAll encodes them.
            int enabled = c.getInt(c.getColumnIndex(context.getString(R.string.svc_col_enabled)));
            double price = c.getDouble(c.getColumnIndex(context.getString(R.string.svc_col_price)));

            values.put(context.getString(R.string.svc_col_id), serviceId);
            values.put(context.getString(R.string.svc_col_duration), duration);
            values.put(context.getString(R.string.svc_col_name), name);

            values.put(context.getString(R.string.svc_col_enabled), enabled);
            values.put(context.getString(R.string.svc_col_price), price);
        }
        else {
            values = null;
        }
        if (c != null) {
            c.close();
        }

        return values;
    }

    /**
     * Returns the id SQLite assigns; insertOrThrow throws an SQLException instead of returning -1,
     * so the initial 0 never reaches the caller.
     */
    public static long insert(ContentValues values, Context context, AppDatabaseHelper helper) {
        long newRowId = 0;
        String table = context.getString(R.string.tbl_services);
        SQLiteDatabase db = helper.getWritableDatabase();
        newRowId = db.insertOrThrow(
                table,
                null,
                values);

        return newRowId;
    }

    /**
     * Each piece is recognized by its opening prefix, so order does not matter and unrecognized
     * pieces are skipped; any field without a piece is omitted from the insert.
     */
    public static void insertParsed(Context context, AppDatabaseHelper helper, long rowId, String[] line) {
        ContentValues values = new ContentValues();
        String fieldOpen = context.getString(R.string.bkp_field_open);
        String tagEnd = context.getString(R.string.bkp_close);
        try {
            // The caller's row id goes in first so the restored row keeps the id it was listed
            // under.
            values.put(context.getString(R.string.col_row_id), rowId);
            String item;
            for (int i = 0; i < line.length; i++) {
                item = line[i];
                if (item.startsWith(fieldOpen+"0" + tagEnd)) {
                    // The text after the first '>' in the piece is decoded and parsed, so nothing
                    // may follow the encoded value inside the piece.
                    values.put(context.getString(R.string.svc_col_id),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(fieldOpen+"1" + tagEnd)) {
                    values.put(context.getString(R.string.svc_col_duration),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(fieldOpen+"2" + tagEnd)) {
                    values.put(context.getString(R.string.svc_col_name),
                            ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length())));
                }

                else if (item.startsWith(fieldOpen+"3" + tagEnd)) {
                    // Field 3 must decode to an int and field 4 to a double; "1" becomes Integer 1
                    // and "12.5" becomes Double 12.5, while non-numeric text throws and sends
                    // control to the catch.
                    values.put(context.getString(R.string.svc_col_enabled),
                            new Integer(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(fieldOpen+"4" + tagEnd)) {
                    values.put(context.getString(R.string.svc_col_price),
                            new Double(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
            }
        }
        catch(Exception exception) {
            // Any parse or decode failure discards the whole row, so no partial row is inserted.
            values = null;
        }
        if (values != null) {
            // The insert is outside the try, so a database error from insertOrThrow propagates to
            // the caller instead of being swallowed.
            insert(values, context, helper);
        }
    }
}
