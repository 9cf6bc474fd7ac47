/*
 * Records the backup state of the reservations data. A change is handed to DbLockHelper.update,
 * while a finished backup stores the current time, in milliseconds as a decimal string, under the
 * last-backup setting.
 */
package app.tasks;

import android.app.Activity;

import app.db.AppDatabaseHelper;
import app.db.DbLockHelper;
import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.R;

/**
 * Brings the backup state of the reservations up to date (DbLockHelper reads it): after a backup
 * (dataChanged false) the last backup time becomes now, so no backup is due; with dataChanged true
 * the data counts as changed since.
 */
public abstract class ReservationLauncher {

    public static void update(Activity activity, AppDatabaseHelper db, boolean dataChanged) {
        if (dataChanged) {
            DbLockHelper.update(activity);
        } else {
            SettingsManager.setSettingValue(activity, activity.getString(R.string.db_sett_last_backup),
                    "" + System.currentTimeMillis());
        }
    }
}
