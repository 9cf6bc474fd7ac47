/*
 * Turns the servants (groups) table into display data: colour drawables, names and whole rows.
 * getColor turns the colour index stored for a servant into a drawable, and getColorMap applies it
 * to every row. getPeriod reads chosen columns of one servant, getSelected and saveSelected read
 * and write the default servant's id through the settings, and getPersonRecords feeds
 * getColorTextMap with every row.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import gmin.app.reservations.hr2.free.R;

/**
 * Colour helpers of the servants (groups) table.
 */
public class ColorMap {

    /** Colour indexes: ids[i] is colour i. */
    public static int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Position i holds the drawable of colour i; getColor indexes this array directly.
     */
    private static final int[] DRAWABLES = {R.drawable.srv_color_0, R.drawable.srv_color_1, R.drawable.srv_color_2,
            R.drawable.srv_color_3, R.drawable.srv_color_4, R.drawable.srv_color_5, R.drawable.srv_color_6,
            R.drawable.srv_color_7, R.drawable.srv_color_8, R.drawable.srv_color_9, R.drawable.srv_color_10,
            R.drawable.srv_color_11, R.drawable.srv_color_12, R.drawable.srv_color_13, R.drawable.srv_color_14,
            R.drawable.srv_color_15};

    /** Background drawable of colour index colorIndex (colour 0 for an index out of range). */
    public static int getColor(Context context, int colorIndex) {
        // A negative or too large index, such as 16, falls back to colour 0 instead of throwing.
        if (colorIndex < 0 || colorIndex >= DRAWABLES.length) {
            return DRAWABLES[0];
        }
        return DRAWABLES[colorIndex];
    }

    /**
     * The servant's row (_id, first and last name, colour index, service groups) under its column
     * names, or null when there is no such servant.
     */
    public static ContentValues getPeriod(long servantId, Context context, AppDatabaseHelper db) {
        String[] columns = {"_id", context.getString(R.string.key_servant_firstname),
                context.getString(R.string.key_servant_lastname), context.getString(R.string.key_color),
                context.getString(R.string.key_servicegrps)};
        // Only the five listed columns are read, so cursor indexes 0 to 4 line up with columns[0]
        // to columns[4].
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_groups), columns,
                "_id = ?", new String[]{servantId + ""}, null, null, null);
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            values.put(columns[0], cursor.getLong(0));
            values.put(columns[1], cursor.getString(1));
            values.put(columns[2], cursor.getString(2));
            values.put(columns[3], cursor.getInt(3));
            values.put(columns[4], cursor.getInt(4));
        }
        cursor.close();
        return values;
    }

    /** The default servant's row (see getPeriod), or null when none is chosen or it is gone. */
    public static ContentValues getSelected(Context context, AppDatabaseHelper db) {
        // The id comes from the settings, so a servant removed after being chosen gives null here.
        return getPeriod(ContactLookup.getDefaultServantId(context), context, db);
    }

    /** Stores servantId as the default servant (-1: none) in the settings. */
    public static void saveSelected(Context context, AppDatabaseHelper db, long servantId) {
        // The id is stored as text; ContactLookup.getDefaultServantId parses it back into a
        // number.
        SettingsManager.setSettingValue(context, context.getString(R.string.db_sett_def_servant), servantId + "");
    }

    /** Servant (group) id to the drawable resource of that servant's colour, for every servant. */
    public static HashMap<Long, Integer> getColorMap(Context context, AppDatabaseHelper db) {
        HashMap<Long, Integer> colors = new HashMap<Long, Integer>();
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_groups),
                new String[]{"_id", context.getString(R.string.group_color)}, null, null, null, null, null);
        while (cursor.moveToNext())
            colors.put(cursor.getLong(0), getColor(context, cursor.getInt(1)));
        cursor.close();
        return colors;
    }

    /** Servant (group) id to the servant's name, "first last", for every servant. */
    public static HashMap<Long, String> getColorTextMap(Context context, AppDatabaseHelper db) {
        HashMap<Long, String> names = new HashMap<Long, String>();
        // Each name is first, a space, then last, trimmed, so a servant with only a last name gets
        // that name with no leading space.
        for (PersonRecord servant : getPersonRecords(context, db))
            names.put(servant.getId(), (servant.getValues().getAsString(context.getString(R.string.key_servant_firstname)) + " "
                    + servant.getValues().getAsString(context.getString(R.string.key_servant_lastname))).trim());
        return names;
    }

    /** Every servant's row. */
    public static ArrayList<PersonRecord> getPersonRecords(Context context, AppDatabaseHelper db) {
        ArrayList<PersonRecord> servants = new ArrayList<PersonRecord>();
        // Rows are ordered by id, and each row is kept whole as ContentValues next to its id.
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_groups), null, null, null, null, null, "_id");
        while (cursor.moveToNext())
            servants.add(new PersonRecord(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), CursorRows.read(cursor)));
        cursor.close();
        return servants;
    }
}
