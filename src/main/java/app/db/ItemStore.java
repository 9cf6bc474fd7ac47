package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class ItemStore {

    public static boolean deleteAll (Context context, AppDatabaseHelper helper) {
        String table = context.getString(R.string.tbl_timeline);
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.delete(table, null, null);
        if (rows >= 0) return true;
        return false;
    }

    public static void deleteById (long id, Context context, AppDatabaseHelper helper) {
        String table = context.getString(R.string.tbl_timeline);
        String selection = context.getString(R.string.tmln_col_pr_id) + " = ?";
        String[] selectionArgs = {""+id};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
    }

    public static ArrayList listAll(Context context, AppDatabaseHelper helper) {
        ArrayList list = new ArrayList();

        String table = context.getString(R.string.tbl_timeline);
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

        String start = context.getString(R.string.bkp_rec_open);
        String delim = context.getString(R.string.bkp_hdr_open);
        String finit = context.getString(R.string.bkp_field_close);
        String fielend = context.getString(R.string.bkp_close);
        String filestart = context.getString(R.string.bkp_field_open);
        String listend = context.getString(R.string.bkp_rec_close);


        // header, prepended to the first line only
        String line = delim + context.getString(R.string.bkp_tag_timeline) + context.getString(R.string.bkp_hdr_close);

        if (!(c != null && c.moveToFirst())) {
            list = null;
        }
        else {
            int arrlocation = 0;
            do {
                Long longlive = new Long(c.getLong(c.getColumnIndex(context.getString(R.string.col_row_id))));
                line = line + start + longlive + fielend;
                ContentValues values = readValues(longlive, context, helper);
                PersonRecord item = new PersonRecord(longlive, values);
                line = line + filestart + "0" + fielend;
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(R.string.tmln_col_pr_id))) + finit + "0" + fielend;
                line = line + filestart + "1" + fielend;
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(R.string.tmln_col_dt))) + finit + "1" + fielend;
                line = line + filestart + "2" + fielend;
                line = line + ValueCodec.encode("" + item.getValues().getAsString(context.getString(R.string.tmln_col_info))) + finit + "2" + fielend;

                line = line + listend;
                list.add(arrlocation++,line);
                line = "";
            }
            while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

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
        newRowId = db.insertOrThrow(
                table,
                null,
                values);

        return newRowId;
    }

    public static void insertParsed(Context context, AppDatabaseHelper helper, long longlive, String[] line) {
        ContentValues values = new ContentValues();
        String delim = context.getString(R.string.bkp_field_open);
        String finit = context.getString(R.string.bkp_close);
        try {
            values.put(context.getString(R.string.col_row_id), longlive);
            String item;
            for (int i = 0; i < line.length; i++) {
                item = line[i];
                if (item.startsWith(delim+"0" + finit)) {
                    values.put(context.getString(R.string.tmln_col_pr_id),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(delim+"1" + finit)) {
                    values.put(context.getString(R.string.tmln_col_dt),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(delim+"2" + finit)) {
                    values.put(context.getString(R.string.tmln_col_info),
                            ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length())));
                }
            }
        }
        catch(Exception exception) {
            values = null;
        }
        if (values != null) {
            insert(values, context, helper);
        }
    }
}
