/*
 * Reads single fields of a servant's row in the groups table. Each method opens its own
 * AppDatabaseHelper and closes it before returning, so callers need only a Context. Defaults are
 * put into the result before the query, so a missing servant yields those defaults rather than
 * null.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Reads of the servants (the originators of appointments).
 */
public abstract class ContactLookup {

    /**
     * The servant's first and last name under contact_first_name and contact_last_name ("" each
     * when there is no such servant).
     */
    public static ContentValues getContactValues(Context context, long servantId) {
        // A new helper is made for each call, and the values are copied out of the cursor before
        // it is closed, so they stay usable afterwards.
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        String first = context.getString(R.string.contact_first_name);
        String last = context.getString(R.string.contact_last_name);
        ContentValues values = new ContentValues();
        values.put(first, "");
        values.put(last, "");
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_groups), new String[]{first, last},
                "_id = ?", new String[]{servantId + ""}, null, null, null);
        if (cursor.moveToFirst()) {
            // A null column also gives "", so callers never see null names.
            values.put(first, cursor.isNull(0) ? "" : cursor.getString(0));
            values.put(last, cursor.isNull(1) ? "" : cursor.getString(1));
        }
        cursor.close();
        db.close();
        return values;
    }

    /** The servant's reservation-code row: its style under reservation_code_table_style_key (0 when none). */
    public static ContentValues getReservationCode(Context context, long servantId) {
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        String style = context.getString(R.string.reservation_code_table_style_key);
        ContentValues values = new ContentValues();
        values.put(style, 0);
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_groups), new String[]{style},
                "_id = ?", new String[]{servantId + ""}, null, null, null);
        if (cursor.moveToFirst())
            values.put(style, cursor.getInt(0));
        cursor.close();
        db.close();
        return values;
    }

    /** The default servant's id from the settings (saved by ColorMap.saveSelected), -1 when none. */
    public static long getDefaultServantId(Context context) {
        // The setting is stored as text by ColorMap.saveSelected; a value that is not a whole
        // number makes parseLong throw NumberFormatException.
        return Long.parseLong(SettingsManager.getSettingValue(context, context.getString(R.string.db_sett_def_servant)));
    }
}
