/*
 * Static helpers over the tasks table, with table and column names taken from string resources.
 * Reads use the readable database and wrap each row's columns in ContentValues through
 * CursorRows.read. Writes use the writable database, so they run inside any transaction opened by
 * beginSync until endSync commits it.
 */
package common;

import app.db.AppDatabaseHelper;
import app.db.CursorRows;
import app.db.PersonRecord;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The to-do tasks table: each task has a time, a completed flag and an optional linked
 * reservation. beginSync/endSync bracket a batch of updates in one transaction.
 */
public abstract class EventStore {

    public static ArrayList<PersonRecord> getAll(Activity context, AppDatabaseHelper helper) {
        ArrayList<PersonRecord> list = new ArrayList<PersonRecord>();
        // Rows come ordered by the task time column, earliest first; an empty table gives an empty
        // list.
        Cursor c = helper.getReadableDatabase().query(context.getString(R.string.tbl_tasks), null, null, null,
                null, null, context.getString(R.string.task_col_time));
        String id = context.getString(R.string.col_row_id);
        while (c.moveToNext()) {
            // The id is read by column name because the query selects all columns, whose order is
            // not fixed here.
            list.add(new PersonRecord(c.getLong(c.getColumnIndexOrThrow(id)), CursorRows.read(c)));
        }
        c.close();
        return list;
    }

    /** The task's columns, or null when there is no such task. */
    public static ContentValues get(long taskId, Activity context, AppDatabaseHelper helper) {
        Cursor c = helper.getReadableDatabase().query(context.getString(R.string.tbl_tasks), null,
                context.getString(R.string.col_row_id) + " = ?", new String[]{"" + taskId}, null, null, null);
        ContentValues values = c.moveToFirst() ? CursorRows.read(c) : null;
        c.close();
        return values;
    }

    public static void beginSync(Activity context, AppDatabaseHelper helper) {
        // SQLite transactions belong to the calling thread, so endSync must run on the same
        // thread.
        helper.getWritableDatabase().beginTransaction();
    }

    public static void endSync(Activity context, AppDatabaseHelper helper) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The transaction is always marked successful: every change since beginSync is committed,
        // and no path here rolls back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Maps each linked reservation's id to {task id, stored task time in ms}. */
    public static HashMap<Long, long[]> getReservationEventMap(Activity context, AppDatabaseHelper helper) {
        HashMap<Long, long[]> map = new HashMap<Long, long[]>();
        String rsv = context.getString(R.string.task_col_rsv_id);
        Cursor c = helper.getReadableDatabase().query(context.getString(R.string.tbl_tasks),
                new String[]{rsv, context.getString(R.string.col_row_id), context.getString(R.string.task_col_time)},
                rsv + " != ?", new String[]{"-1"}, null, null, null);
        while (c.moveToNext()) {
            // If two tasks link the same reservation, the one read last replaces the earlier
            // entry.
            map.put(c.getLong(0), new long[]{c.getLong(1), c.getLong(2)});
        }
        c.close();
        return map;
    }

    public static void update(long taskId, ContentValues values, Activity context, AppDatabaseHelper helper) {
        // The count of updated rows is not returned; an id with no row changes nothing.
        helper.getWritableDatabase().update(context.getString(R.string.tbl_tasks), values,
                context.getString(R.string.col_row_id) + " = ?", new String[]{"" + taskId});
    }

    public static long insert(ContentValues values, Activity context, AppDatabaseHelper helper) {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return helper.getWritableDatabase().insert(context.getString(R.string.tbl_tasks), null, values);
    }
}
