package app.db;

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

    private static final int[] DRAWABLES = {R.drawable.srv_color_0, R.drawable.srv_color_1,
            R.drawable.srv_color_2, R.drawable.srv_color_3, R.drawable.srv_color_4, R.drawable.srv_color_5,
            R.drawable.srv_color_6, R.drawable.srv_color_7, R.drawable.srv_color_8, R.drawable.srv_color_9,
            R.drawable.srv_color_10, R.drawable.srv_color_11, R.drawable.srv_color_12, R.drawable.srv_color_13,
            R.drawable.srv_color_14, R.drawable.srv_color_15};

    /** Drawable resource of colour index colorIndex (an index outside 0..15 gives colour 0). */
    public static int getColor(Context context, int colorIndex) {
        return DRAWABLES[colorIndex >= 0 && colorIndex < DRAWABLES.length ? colorIndex : 0];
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
        for (PersonRecord servant : getPersonRecords(context, db))
            names.put(servant.getId(), (servant.getValues().getAsString(context.getString(R.string.key_servant_firstname)) + " "
                    + servant.getValues().getAsString(context.getString(R.string.key_servant_lastname))).trim());
        return names;
    }

    /** Every servant's row. */
    public static ArrayList<PersonRecord> getPersonRecords(Context context, AppDatabaseHelper db) {
        ArrayList<PersonRecord> servants = new ArrayList<PersonRecord>();
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.tbl_groups), null, null, null, null, null, "_id");
        while (cursor.moveToNext())
            servants.add(new PersonRecord(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), CursorRows.read(cursor)));
        cursor.close();
        return servants;
    }
}
