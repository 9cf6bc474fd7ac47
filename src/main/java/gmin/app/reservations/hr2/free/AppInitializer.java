/*
 * Opens the app database for writing once and closes it straight away. Using the application
 * context keeps the helper free of the activity.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;

import android.app.Activity;

/**
 * First-run setup of the app: opening the database creates it, with its tables and the default
 * settings, the first time the app starts.
 */
public abstract class AppInitializer {

    public static void initialize(Activity activity) {
        AppDatabaseHelper db = new AppDatabaseHelper(activity.getApplicationContext());
        db.getWritableDatabase();
        db.close();
    }
}
