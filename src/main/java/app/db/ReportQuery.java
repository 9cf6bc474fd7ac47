/*
 * Reads customer data from the table named by R.string.tbl_customers. readRow fetches one customer
 * by its "_id" into a ContentValues using a helper it creates and closes itself. listSummaries
 * runs one raw query over all customers, sorted by first name joined to last name, and returns one
 * pipe-separated text line per customer using a helper owned by the caller. Neither method writes
 * to the table.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class ReportQuery {

    /**
     * Returns servant id, status, names, mobile, email, phone and notes of the customer whose _id
     * equals id, or null when no row matches; _id is selected but not copied into the result.
     */
    public static ContentValues readRow (Context context, long id) {
        ContentValues values;
        values = new ContentValues();

        // This helper is local to the call and closed at the end, unlike listSummaries, which uses
        // the caller's helper and leaves it open.
        AppDatabaseHelper helper = new AppDatabaseHelper(context);

        String table = context.getResources().getString(R.string.tbl_customers);
        String servant_id = context.getResources().getString(R.string.cst_col_servant_id);
        String status = context.getResources().getString(R.string.cst_col_status);
        String last_name = context.getResources().getString(R.string.cst_col_last_name);
        String first_name = context.getResources().getString(R.string.cst_col_first_name);
        String mobile = context.getResources().getString(R.string.cst_col_mobile);
        String email = context.getResources().getString(R.string.cst_col_email);
        String phone = context.getResources().getString(R.string.cst_col_phone);
        String notes = context.getResources().getString(R.string.cst_col_notes);

        // Rows are selected on the literal column "_id" rather than a resource name, so the
        // customers table must have a column with exactly that name.
        String id_str = "_id";

        String[] projection = {
                id_str,
                servant_id, status, last_name, first_name, mobile, email, phone, notes
        };

        String selection = "_id = ?";
        String[] selectionArgs = {
                "" + id,
        };

        SQLiteDatabase db = helper.getReadableDatabase();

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
            // Servant id and status are read as ints; the remaining columns as strings, which may
            // be null for SQL NULL values.
            values.put(context.getResources().getString(R.string.cst_col_servant_id), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.cst_col_servant_id))));
            values.put(context.getResources().getString(R.string.cst_col_status), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.cst_col_status))));
            values.put(context.getResources().getString(R.string.cst_col_last_name), c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_last_name))));
            values.put(context.getResources().getString(R.string.cst_col_first_name), c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_first_name))));
            values.put(context.getResources().getString(R.string.cst_col_mobile), c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_mobile))));
            values.put(context.getResources().getString(R.string.cst_col_email), c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_email))));
            values.put(context.getResources().getString(R.string.cst_col_phone), c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_phone))));
            values.put(context.getResources().getString(R.string.cst_col_notes), c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_notes))));
        }
        else values = null;
        if (c != null) {
            c.close();
        }
        // The helper is closed after the cursor, once the values have been copied out, so the
        // returned ContentValues does not depend on the database.
        helper.close();

        return values;
    }


    /**
     * Returns null when the table is empty or the cursor is null; otherwise one line per customer
     * in name order, which the caller owns along with the open helper.
     */
    public static String[] listSummaries (Context context, AppDatabaseHelper helper) {
        String table = context.getResources().getString(R.string.tbl_customers);
        String id_str = "_id";
        String servant_id = context.getResources().getString(R.string.cst_col_servant_id);
        String last_name = context.getResources().getString(R.string.cst_col_last_name);
        String first_name = context.getResources().getString(R.string.cst_col_first_name);
        String mobile = context.getResources().getString(R.string.cst_col_mobile);

        // The sort key name_s is first name followed directly by last name, so "Ab" and "Cd" sort
        // as "AbCd"; in SQLite a NULL in either part makes name_s NULL, and NULLs sort first in
        // ascending order.
        String raw= "select  " + id_str + "," +
                servant_id + "," +
                last_name + "," +
                first_name + "," +
                mobile + "," +
                "(" +
                first_name + "||" +
                last_name +
                ") " +
                "as name_s" +
                " from " + table +
                " order by name_s";


        SQLiteDatabase db = helper.getReadableDatabase();
        String[] lines = null;

        Cursor c = db.rawQuery(raw, null);
        if (c != null && c.moveToFirst()) {
                // The array is sized from the cursor count and filled by cursor position, so each
                // index matches the row's place in the sorted result.
                lines = new String[c.getCount()];
                do {
                    String line = "";
                    Long rowId = c.getLong(c.getColumnIndex(id_str));
                    // Each line reads id|first|last|mobile|servant followed by a single space, for
                    // example "7|Ab|Cd|555|2 "; a NULL column shows up as the text "null".
                    line = line + rowId + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_first_name))) + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_last_name))) + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_mobile))) + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(R.string.cst_col_servant_id))) + " ";

                    lines[c.getPosition()] = line;
                } while (c.moveToNext());
            }

        if (c != null) {
            c.close();
        }
        return lines;
    }
}
