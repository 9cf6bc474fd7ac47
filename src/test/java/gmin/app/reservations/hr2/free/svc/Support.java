package gmin.app.reservations.hr2.free.svc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.db.AppDatabaseHelper;

/** Shared setup of this package's tests: rows in the app's database and clicks that run to the end. */
final class Support {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Inserts a row; values are (column name resource, value) pairs. */
    static long insert(int table, Object... values) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            String column = context().getString((Integer) values[i]);
            Object value = values[i + 1];
            if (value instanceof Integer) cv.put(column, (Integer) value);
            else if (value instanceof Double) cv.put(column, (Double) value);
            else cv.put(column, (String) value);
        }
        AppDatabaseHelper db = new AppDatabaseHelper(context());
        try {
            return db.getWritableDatabase().insert(context().getString(table), null, cv);
        } finally {
            db.close();
        }
    }

    /** The row of the table whose column equals the value, or null. */
    static ContentValues row(int table, String column, Object value) {
        AppDatabaseHelper db = new AppDatabaseHelper(context());
        Cursor c = db.getReadableDatabase().query(context().getString(table), null, column + " = ?",
                new String[] {String.valueOf(value)}, null, null, null);
        try {
            if (!c.moveToFirst()) return null;
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            return cv;
        } finally {
            c.close();
            db.close();
        }
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Support() {
    }
}
