/*
 * Compares two settings rows that hold millisecond timestamps to decide whether a backup is due.
 * initialize must have created both rows. update stamps the data-change time, and isBackupNeeded
 * compares it with the backup time. Unreadable values count as 0 throughout.
 */
package app.db;

import android.content.Context;

import gmin.app.reservations.hr2.free.R;

/**
 * Tracks data changes against backups in two settings rows: db_plain_version holds the time of
 * the last data change (shown as the database version on the settings screen) and
 * db_sett_last_backup the time of the last backup, both in ms since the epoch.
 */
public class DbLockHelper {

    /** Adds both rows with 0 where they are missing. */
    public static void initialize(Context context) {
        // Opens its own helper and closes it afterwards, so it does not depend on a database the
        // caller already holds.
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        AppDatabaseHelper.insertSetting(helper.getWritableDatabase(), context, R.string.db_plain_version, "0");
        AppDatabaseHelper.insertSetting(helper.getWritableDatabase(), context, R.string.db_sett_last_backup, "0");
        helper.close();
    }

    /** Records a data change now. */
    public static void update(Context context) {
        SettingsManager.setSettingValue(context, context.getString(R.string.db_plain_version),
                "" + System.currentTimeMillis());
    }

    /** True when the data changed after the last backup. */
    public static boolean isBackupNeeded(Context context, AppDatabaseHelper helper) {
        // For example, a change at 5000 and a backup at 4000 gives true. Two zeros after
        // initialize give false, because the comparison is strict.
        return readTime(context, R.string.db_plain_version) > getLastBackupTime(context, helper);
    }

    public static long getLastBackupTime(Context context, AppDatabaseHelper helper) {
        return readTime(context, R.string.db_sett_last_backup);
    }

    private static long readTime(Context context, int key) {
        try {
            // A missing row, an empty value or non-numeric text all throw inside the try and are
            // read as 0.
            return Long.parseLong(SettingsManager.getSettingValue(context, context.getString(key)));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Turns the database's locking off (0) around a placeholder write and back on (1). */
    public static void setLocking(Context context, AppDatabaseHelper helper, int enabled) {
        // Any nonzero value turns locking on; only 0 turns it off.
        helper.getWritableDatabase().setLockingEnabled(enabled != 0);
    }
}
