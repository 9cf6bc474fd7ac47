/*
 * Checks the first run against a fresh Robolectric database: every table exists, the weekday rules
 * are seeded, and each setting's default reads back through all its aliases and all three read
 * paths. Further tests write through one alias and read through the rest, and move the storage
 * folder once while blocked and once freely. Names are resource field names resolved by reflection
 * on R.string.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import gmin.app.reservations.hr2.free.R;

/** The first run creates the tables and settings rows; settings read and write. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSetupTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    // Each row: default value, then every name the code reads the row under.
    private static final String[][] DEFAULTS = {
            {"7", "stg_vdays", "PREF_KEY_DAYS_TO_DISPLAY", "db_sett_view"},
            {"ALWAYS", "stg_keep_history", "db_sett_peri"},
            {"1,2,3,4,5,6", "param_work_days", "s_0035", "daysEnabledInTheCalendar"},
            {"10:00", "param_work_time_from", "db_sett_whours_begin"},
            {"19:00", "param_work_time_to", "db_sett_whours_end"},
            {"$", "system_currency", "default_localcurrency", "account_metric"},
            {"Y", "CALLS_ALLOWED_APPKEY", "help_settings_module_phoneout"},
            {"", "business_name_key", "SettingsDesignGroupCompanyName"},
            {"Thank you for your reservation.", "msg_thx_customer_key", "reservation_added_template"},
            {"Hello, this is a reminder of your reservation.", "help_settings_item_essage_sample", "contact_sms_template"},
            {"Your reservation is confirmed.", "SettingsSMSConfirmationEntry"},
            {"Y", "stg_list_of_lists"}, {"", "stg_aviso_for_days_fwd"}, {"0", "nameDeterminer"},
            {"30", "DAY_T_KEY"}, {"0", "LAST_DURATION"}, {"0", "PREF_KEY_SHOWFIELD_TEXT"},
            {"", "group_msg_template"}, {"", "group_msg_template_selected"}, {"", "group_msg_template_sel_list"},
            {"", "databaseFieldNameForId"}, {"", "key_your_name"}, {"", "db_sett_folder"},
            {"15", "db_sett_notify"}, {"0", "db_sett_remintvl"}, {"N", "db_sett_impcontcf"},
            {"", "db_sett_tune_displayName"}, {"", "db_sett_tune_Uri"}, {"10", "db_sett_tune_stream"},
            {"", "db_sett_notiftxt"}, {"0", "keyShUpcomingOnStart"}, {"0", "keyShStreamDays"},
            {"-1", "keyStatusKlhBkp"}, {"-1", "keyStatusKlhRstr"}, {"10000", "bkp_def_recurrency"},
    };

    /**
     * Resource field names, not table names; str turns each into the table name that sqlite_master
     * must list.
     */
    private static final String[] TABLES = {"tbl_appointments", "tbl_customers", "tbl_groups", "tbl_services",
            "tbl_timeline", "tbl_tasks", "text_notes", "db_table_settings", "db_table_preferences",
            "db_table_schedule", "db_table_contacts", "db_table_recipients", "db_table_templates", "db_table_events",
            "db_table_alarm_clocks", "db_table_notes", "db_table_tagging", "db_table_labels", "db_table_cpas_query",
            "db_table_history_journal"};

    /**
     * Looks the field up by name, so a name missing from R.string throws NoSuchFieldException and
     * fails the test instead of passing silently.
     */
    private String str(String name) throws Exception {
        return ctx.getString(R.string.class.getField(name).getInt(null));
    }

    private void assertReadsBack(String expected, String[] row) throws Exception {
        // The static getter, a new instance's getValue and the bulk loadValues must all agree; the
        // alias name is the failure message.
        ContentValues all = SettingsManager.loadValues(ctx);
        // Starts at 1 because index 0 is the expected default, not a name.
        for (int i = 1; i < row.length; i++) {
            String key = str(row[i]);
            assertEquals(row[i], expected, SettingsManager.getSettingValue(ctx, key));
            assertEquals(row[i], expected, new SettingsManager(ctx).getValue(key));
            assertEquals(row[i], expected, all.getAsString(key));
        }
    }

    private void assertFreshInstall() throws Exception {
        // Opening the database through the helper runs its creation on the empty test database.
        AppDatabaseHelper helper = new AppDatabaseHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        for (String table : TABLES) {
            // Each expected table must appear exactly once in sqlite_master.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[] {str(table)});
            assertEquals(table, 1, c.getCount());
            c.close();
        }
        // One day rule per weekday, Sunday (1) off and Monday to Saturday on.
        assertEquals(7, DatabaseUtils.queryNumEntries(db, str("db_table_preferences")));
        // Six of the seven day rows have working_key set to 1.
        assertEquals(6, DatabaseUtils.queryNumEntries(db, str("db_table_preferences"), str("working_key") + " = 1"));
        helper.close();
    }

    @Test
    public void freshInstallCreatesTablesAndDefaultSettings() throws Exception {
        assertFreshInstall();
        for (String[] row : DEFAULTS)
            assertReadsBack(row[0], row);
    }

    @Test
    @Config(qualifiers = "fr")
    public void freshInstallWithLanguageOnlyLocaleFallsBackToDefaultCurrency() throws Exception {
        assertFreshInstall();
        assertReadsBack(ctx.getString(R.string.default_currency), DEFAULTS[5]);
    }

    @Test
    public void writtenSettingReadsBackUnderEveryName() throws Exception {
        for (String[] row : DEFAULTS) {
            // Writes through the first alias with the static setter, then through the last alias
            // with an instance; the a/b prefixes make each value new, so for the row {"7", ...}
            // reads must see "a7" then "b7".
            SettingsManager.setSettingValue(ctx, str(row[1]), "a" + row[0]);
            assertReadsBack("a" + row[0], row);
            new SettingsManager(ctx).setValue(str(row[row.length - 1]), "b" + row[0]);
            assertReadsBack("b" + row[0], row);
        }
    }

    @Test
    public void storageMoveKeepsTheOldPathWhenItFails() throws Exception {
        File old = Files.createTempDirectory("old").toFile();
        new File(old, "a.txt").createNewFile();
        String key = str("key_param_db_stroage_dir");
        SettingsManager.setSettingValue(ctx, key, old.getPath());
        // The move's destination: storage_root_path inside the first external files directory.
        File moved = new File(ContextCompat.getExternalFilesDirs(ctx, null)[0], str("storage_root_path"));
        moved.delete();
        moved.createNewFile(); // a file where the folder goes: the move fails
        // With a plain file already at the destination the move cannot create the folder, and the
        // stored path must stay the old one.
        SettingsManager.migrateStorage(ctx);
        assertEquals(old.getPath(), SettingsManager.getSettingValue(ctx, key));

        moved.delete();
        // With the obstacle gone the move succeeds, the setting points at the new folder and the
        // old folder's file is there.
        SettingsManager.migrateStorage(ctx);
        assertEquals(moved.getPath(), SettingsManager.getSettingValue(ctx, key));
        assertTrue(new File(moved, "a.txt").exists());
    }
}
