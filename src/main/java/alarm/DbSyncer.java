package alarm;

import app.db.AppDatabaseHelper;
import app.db.SettingsManager;

import gmin.app.reservations.hr2.free.R;

import android.content.Context;

/**
 * Run after every write to the appointments: stamps the database version (setting
 * db_plain_version, epoch ms, shown on the settings screen) with the time of the write.
 */
public class DbSyncer {

    public void syncDatabase(Context context, AppDatabaseHelper db) {
        SettingsManager.setSettingValue(context, context.getString(R.string.db_plain_version),
                System.currentTimeMillis() + "");
    }
}
