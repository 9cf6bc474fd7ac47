/*
 * Creates the app's tables on first use and seeds the settings table on the open that follows. On
 * a new file, the first getWritableDatabase or getReadableDatabase runs onCreate, which builds the
 * appointment, customer, group, service, timeline, task and note tables through createTable. It
 * then runs onOpen, which sees the created flag, runs SettingsManager.initDatabase and inserts the
 * remaining settings rows with insertSetting. Later opens pass straight over the flag. Every SQL
 * name is looked up through the stored context, so the resource strings decide the actual schema.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import gmin.app.reservations.hr2.free.R;

/**
 * The app's one SQLite database. onCreate makes the app's own tables. The first open after it runs
 * SettingsManager.initDatabase, which makes the settings and day-rule tables (and its other
 * tables) with their default rows, and then adds the settings rows the screens read that
 * initDatabase does not write. Table and column names are string resources (values/data.xml);
 * the names of one table or column all hold the same value.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file name under the app's database directory; changing it starts a new, empty database.
     */
    public static final String DATABASE_NAME = "reservations.db";

    /**
     * Used to turn name resources into strings in every statement and to start SettingsManager.
     */
    private final Context context;
    // Set by onCreate and cleared by the onOpen that follows it in the same open call.
    private boolean created = false;

    public AppDatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade means an existing file is opened as it is, and
        // onCreate runs only for a new file.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Date and time columns default to -1, which other code reads as not placed: the scheduler
        // skips rows with a negative hour or a year of 0 or below, and the overlap check skips
        // rows with a negative hour.
        createTable(db, R.string.tbl_appointments,
                R.string.appointment_year, "INTEGER DEFAULT -1",
                R.string.appointment_month, "INTEGER DEFAULT -1",
                R.string.appointment_day, "INTEGER DEFAULT -1",
                R.string.appointment_hour, "INTEGER DEFAULT -1",
                R.string.appointment_minute, "INTEGER DEFAULT -1",
                R.string.appointment_end_hour, "INTEGER DEFAULT -1",
                R.string.appointment_end_minute, "INTEGER DEFAULT -1",
                // 1 is the placed (fixed) state and the appointment entry type.
                R.string.appointment_state, "INTEGER DEFAULT 1",
                R.string.key_eventtype, "INTEGER DEFAULT 1",
                R.string.key_servantid, "INTEGER DEFAULT -1",
                R.string.key_title, "TEXT DEFAULT ''",
                R.string.key_description, "TEXT DEFAULT ''",
                R.string.appointment_id_list, "TEXT DEFAULT ''",
                R.string.apt_notes_id_list, "TEXT DEFAULT ''",
                R.string.apt_location, "TEXT DEFAULT ''",
                R.string.location_key, "INTEGER DEFAULT -1",
                R.string.appointment_date, "INTEGER DEFAULT 0",
                R.string.key_appointmentduration, "INTEGER DEFAULT -1",
                R.string.key_allday, "INTEGER DEFAULT 0",
                R.string.key_firststatus, "INTEGER DEFAULT -1",
                R.string.key_secondstatus, "INTEGER DEFAULT -1",
                R.string.key_reference_number, "TEXT DEFAULT ''",
                R.string.key_servicecode, "TEXT DEFAULT ''",
                R.string.repeating_key, "INTEGER DEFAULT -1",
                R.string.recurring_appt_id_key, "INTEGER DEFAULT -1",
                R.string.appointment_deleted, "INTEGER DEFAULT 0",
                R.string.appointment_recordlock, "INTEGER DEFAULT 0");
        createTable(db, R.string.tbl_customers,
                R.string.cst_col_first_name, "TEXT DEFAULT ''",
                R.string.cst_col_last_name, "TEXT DEFAULT ''",
                R.string.cst_col_mobile, "TEXT DEFAULT ''",
                R.string.cst_col_phone, "TEXT DEFAULT ''",
                R.string.cst_col_email, "TEXT DEFAULT ''",
                R.string.cst_col_servant_id, "INTEGER DEFAULT -1",
                R.string.cst_col_notes, "TEXT DEFAULT ''",
                R.string.cst_col_status, "INTEGER DEFAULT 0");
        createTable(db, R.string.tbl_groups,
                R.string.group_color, "INTEGER DEFAULT 0",
                R.string.key_servant_firstname, "TEXT DEFAULT ''",
                R.string.key_servant_lastname, "TEXT DEFAULT ''",
                R.string.key_servicegrps, "INTEGER DEFAULT 0",
                R.string.shared_view_key, "INTEGER DEFAULT 0",
                R.string.reservation_code_table_style_key, "INTEGER DEFAULT 0");
        createTable(db, R.string.tbl_services,
                R.string.service_name, "TEXT DEFAULT ''",
                R.string.service_description, "TEXT DEFAULT ''",
                R.string.service_duration, "INTEGER DEFAULT 0",
                R.string.service_price, "REAL DEFAULT 0",
                R.string.service_enabled, "INTEGER DEFAULT 1");
        createTable(db, R.string.tbl_timeline,
                R.string.tb_tmln_pr_id, "INTEGER DEFAULT -1",
                R.string.tb_tmln_dt, "INTEGER DEFAULT 0",
                R.string.tb_tmln_info, "TEXT DEFAULT ''",
                R.string.tb_tmln_extra2, "TEXT DEFAULT ''");
        createTable(db, R.string.tbl_tasks,
                R.string.task_col_type, "INTEGER DEFAULT 0",
                R.string.task_col_done, "INTEGER DEFAULT 0",
                R.string.task_col_ref, "INTEGER DEFAULT -1",
                R.string.task_col_time, "INTEGER DEFAULT 0",
                R.string.task_col_rsv_id, "INTEGER DEFAULT -1",
                R.string.task_col_own_time, "INTEGER DEFAULT -1",
                R.string.task_col_title, "TEXT DEFAULT ''");
        createTable(db, R.string.text_notes,
                R.string.note_col_title, "TEXT DEFAULT ''",
                R.string.note_col_txt, "TEXT DEFAULT ''");
        // The flag is set last, so a failed statement above leaves it clear and onOpen does not
        // seed a half-made database.
        created = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!created)
            return;
        created = false;
        // initDatabase opens helpers of its own; theirs find the version set and skip this step.
        new SettingsManager(context).initDatabase(Locale.getDefault().getLanguage());

        // Settings rows that code reads without a null check or writes with an update only.
        // Rows initDatabase wrote (work days, work hours, currency) keep their values.
        Object[] rows = {
                R.string.stg_vdays, "7",
                R.string.stg_keep_history, "ALWAYS",
                R.string.stg_list_of_lists, "Y",
                R.string.stg_aviso_for_days_fwd, "",
                R.string.nameDeterminer, "0",
                R.string.DAY_T_KEY, "30",
                R.string.LAST_DURATION, "0",
                R.string.CALLS_ALLOWED_APPKEY, "Y",
                R.string.business_name_key, "",
                R.string.msg_thx_customer_key, context.getString(R.string.dflt_reservation_added_template),
                R.string.SettingsSMSConfirmationEntry, context.getString(R.string.dflt_sms_confirmation),
                R.string.contact_sms_template, context.getString(R.string.dflt_contact_sms_template),
                R.string.group_msg_template, "",
                R.string.group_msg_template_selected, "",
                R.string.group_msg_template_sel_list, "",
                R.string.databaseFieldNameForId, "",
                R.string.PREF_KEY_SHOWFIELD_TEXT, "0",
                R.string.key_your_name, "",
                R.string.db_sett_folder, "",
                R.string.db_sett_notify, "15",
                R.string.db_sett_remintvl, "0",
                R.string.db_sett_impcontcf, "N",
                R.string.db_sett_tune_displayName, "",
                R.string.db_sett_tune_Uri, "",
                R.string.db_sett_tune_stream, "10",
                R.string.db_sett_notiftxt, "",
                R.string.keyShUpcomingOnStart, "0",
                R.string.keyShStreamDays, "0",
                R.string.keyStatusKlhBkp, "-1",
                R.string.keyStatusKlhRstr, "-1",
                R.string.bkp_def_recurrency, "10000",
                R.string.db_sett_def_servant, "-1",
                R.string.db_sett_webcal_url, context.getString(R.string.dflt_webcal_url),
        };
        // rows alternates a name resource and its default text, and stepping by 2 pairs them. With
        // the defaults db_sett_notify 15 and db_sett_remintvl 0, AlarmScheduler sets one reminder
        // 15 minutes before each start.
        for (int i = 0; i < rows.length; i += 2)
            insertSetting(db, context, (Integer) rows[i], (String) rows[i + 1]);
    }

    /**
     * Adds a settings row unless one of that name exists.
     */
    static void insertSetting(SQLiteDatabase db, Context context, int key, String value) {
        // Writes through the db handed in, because calling getWritableDatabase from inside onOpen
        // is not allowed while the helper is still opening.
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.key_param_name), context.getString(key));
        values.put(context.getString(R.string.key_param_value), value);
        // When an insert breaks a constraint, CONFLICT_IGNORE skips it without an exception, which
        // is how rows seeded earlier keep their values.
        db.insertWithOnConflict(context.getString(R.string.db_table_settings), null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * CREATE TABLE with an _id key and the given (column name resource, type) pairs.
     */
    private void createTable(SQLiteDatabase db, int table, Object... columns) {
        // Example: table T with the pairs (a, INTEGER DEFAULT -1) and (b, TEXT DEFAULT '') gives
        // CREATE TABLE T (_id INTEGER PRIMARY KEY AUTOINCREMENT, a INTEGER DEFAULT -1, b TEXT
        // DEFAULT ''). AUTOINCREMENT keeps the ids of deleted rows from being reused.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + context.getString(table)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        // columns alternates a name resource id and a type clause; casting the even entries to
        // Integer throws if the pairs slip out of step.
        for (int i = 0; i < columns.length; i += 2)
            sql.append(", ").append(context.getString((Integer) columns[i])).append(' ').append(columns[i + 1]);
        db.execSQL(sql.append(')').toString());
    }
}
