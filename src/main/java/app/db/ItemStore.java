package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class ItemStore {

    public static boolean deleteAll (Context context, AppDatabaseHelper helper) {
        String table = context.getString(2131820988);
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.delete(table, null, null);
        if (rows >= 0) return true;
        return false;
    }

    public static void deleteById (long id, Context context, AppDatabaseHelper helper) {
        String table = context.getString(2131820988);
        String selection = context.getString(2131821014) + " = ?";
        String[] selectionArgs = {""+id};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
    }

    public static ArrayList listAll(Context context, AppDatabaseHelper helper) {
        ArrayList list = new ArrayList();

        String table = context.getString(2131820988);
        String id = context.getString(2131821044);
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

        String start = context.getString(2131820778);
        String delim = context.getString(2131820807);
        String finit = context.getString(2131820918);
        String fielend = context.getString(2131820796);
        String filestart = context.getString(2131820806);
        String listend = context.getString(2131820917);


        // header, prepended to the first line only
        String line = delim + context.getString(2131820594) + context.getString(2131820919);

        if (!(c != null && c.moveToFirst())) {
            list = null;
        }
        else {
            int arrlocation = 0;
            do {
                Long longlive = new Long(c.getLong(c.getColumnIndex(context.getString(2131821044))));
                line = line + start + longlive + fielend;
                ContentValues values = readValues(longlive, context, helper);
                PersonRecord item = new PersonRecord(longlive, values);
                line = line + filestart + "0" + fielend;
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(2131821014))) + finit + "0" + fielend;
                line = line + filestart + "1" + fielend;
                line = line + ValueCodec.encode("" + item.getValues().getAsLong(context.getString(2131821012))) + finit + "1" + fielend;
                line = line + filestart + "2" + fielend;
                line = line + ValueCodec.encode("" + item.getValues().getAsString(context.getString(2131821013))) + finit + "2" + fielend;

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

        String table = context.getString(2131820988);
        String[] projection = {
                "*"
        };

        String selection = context.getString(2131821044) + " = ?";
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
            long itemId = c.getLong(c.getColumnIndex(context.getString(2131821014)));
            long itemNumber = c.getLong(c.getColumnIndex(context.getString(2131821012)));
            String itemInfo = c.getString(c.getColumnIndex(context.getString(2131821013)));

            values.put(context.getString(2131821014), itemId);
            values.put(context.getString(2131821012), itemNumber);
            values.put(context.getString(2131821013), itemInfo);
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
        String table = context.getString(2131820988);
        SQLiteDatabase db = helper.getWritableDatabase();
        newRowId = db.insertOrThrow(
                table,
                null,
                values);

        return newRowId;
    }

    public static void insertParsed(Context context, AppDatabaseHelper helper, long longlive, String[] line) {
        ContentValues values = new ContentValues();
        String delim = context.getString(2131820806);
        String finit = context.getString(2131820796);
        try {
            values.put(context.getString(2131821044), longlive);
            String item;
            for (int i = 0; i < line.length; i++) {
                item = line[i];
                if (item.startsWith(delim+"0" + finit)) {
                    values.put(context.getString(2131821014),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(delim+"1" + finit)) {
                    values.put(context.getString(2131821012),
                            new Long(ValueCodec.decode(item.substring(item.indexOf(">")+1, item.length()))));
                }
                else if (item.startsWith(delim+"2" + finit)) {
                    values.put(context.getString(2131821013),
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
