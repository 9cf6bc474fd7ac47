/*
 * Callers run syncDatabase after writing appointments, and it passes only the context on to
 * DbLockHelper.update, which moves the data version stamp.
 */
package alarm;

import app.db.AppDatabaseHelper;
import app.db.DbLockHelper;

import android.content.Context;

/**
 * Run after every write to the appointments: records the data change (the database version
 * stamp that the backup check and the settings screen read).
 */
public class DbSyncer {

    public void syncDatabase(Context context, AppDatabaseHelper db) {
        DbLockHelper.update(context);
    }
}
