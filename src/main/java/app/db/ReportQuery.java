package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class ReportQuery {

    public static ContentValues readRow (Context context, long id) {
        ContentValues values;
        values = new ContentValues();

        AppDatabaseHelper helper = new AppDatabaseHelper(context);

        String table = context.getResources().getString(2131820775);
        String is_packed = context.getResources().getString(2131821108);
        String is_in = context.getResources().getString(2131821111);
        String date = context.getResources().getString(2131821109);
        String e_name = context.getResources().getString(2131821112);
        String a_name = context.getResources().getString(2131821113);
        String item_info = context.getResources().getString(2131821107);
        String quantity = context.getResources().getString(2131821106);
        String cost = context.getResources().getString(2131821110);

        String id_str = "_id";

        String[] projection = {
                id_str,
                is_packed, is_in, date, e_name, a_name, item_info, quantity, cost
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
            values.put(context.getResources().getString(2131821108), c.getInt(c.getColumnIndex(context.getResources().getString(2131821108))));
            values.put(context.getResources().getString(2131821111), c.getInt(c.getColumnIndex(context.getResources().getString(2131821111))));
            values.put(context.getResources().getString(2131821109), c.getString(c.getColumnIndex(context.getResources().getString(2131821109))));
            values.put(context.getResources().getString(2131821112), c.getString(c.getColumnIndex(context.getResources().getString(2131821112))));
            values.put(context.getResources().getString(2131821113), c.getString(c.getColumnIndex(context.getResources().getString(2131821113))));
            values.put(context.getResources().getString(2131821107), c.getString(c.getColumnIndex(context.getResources().getString(2131821107))));
            values.put(context.getResources().getString(2131821106), c.getString(c.getColumnIndex(context.getResources().getString(2131821106))));
            values.put(context.getResources().getString(2131821110), c.getString(c.getColumnIndex(context.getResources().getString(2131821110))));
        }
        else values = null;
        if (c != null) {
            c.close();
        }
        helper.close();

        return values;
    }


    public static String[] listSummaries (Context context, AppDatabaseHelper helper) {
        String table = context.getResources().getString(2131820775);
        String id_str = "_id";
        String is_packed = context.getResources().getString(2131821108);
        String date = context.getResources().getString(2131821109);
        String e_name = context.getResources().getString(2131821112);
        String a_name = context.getResources().getString(2131821113);

        String raw= "select  " + id_str + "," +
                is_packed + "," +
                date + "," +
                e_name + "," +
                a_name + "," +
                "(" +
                e_name + "||" +
                date +
                ") " +
                "as name_s" +
                " from " + table +
                " order by name_s";


        SQLiteDatabase db = helper.getReadableDatabase();
        String[] lines = null;

        Cursor c = db.rawQuery(raw, null);
        if (c != null && c.moveToFirst()) {
                Long def = new Long(0);
                lines = new String[c.getCount()];
                do {
                    String line = "";
                    Long rowId = c.getLong(c.getColumnIndex(id_str));
                    line = line + rowId + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(2131821112))) + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(2131821109))) + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(2131821113))) + "|";
                    line = line + c.getString(c.getColumnIndex(context.getResources().getString(2131821108))) + " ";

                    lines[c.getPosition()] = line;
                } while (c.moveToNext());
            }

        if (c != null) {
            c.close();
        }
        return lines;
    }
}
