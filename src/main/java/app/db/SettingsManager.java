/*
 * Stores application settings as name and value rows in one SQLite settings table, and creates and
 * seeds the app's tables on first run. initDatabase probes each table in a fixed order and creates
 * any that is missing. It inserts default or sample rows, carries row ids from the schedule,
 * contacts and recipients inserts into later rows, and reads the new work-time settings back
 * through getValue to fill the preferences table. The static and instance getters and setters open
 * a fresh AppDatabaseHelper per call and close it at the end. migrateStorage and updateStoragePath
 * move the storage directory tree with moveFiles and then rewrite its stored path.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.ContextCompat;

import app.store.StoreManager;

import gmin.app.reservations.hr2.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class SettingsManager {

  private final boolean enabled = false;
  /**
   * Context captured at construction; getValue, setValue and initDatabase use it for resource
   * strings and to open a new AppDatabaseHelper on each call.
   */
  private Context context;

  public SettingsManager(Context con) {
    this.context = con;
  }

  /**
   * Reports whether the settings table exists and holds at least one row. The query asks for the
   * name column with a limit of one, so the count is 1 for any non-empty table and 0 for an empty
   * one. A missing table makes query throw, which lands in the empty catch and also yields false.
   * The helper belongs to the caller and is left open here.
   */
  private static boolean hasSettingsTable(Context context, AppDatabaseHelper helper) {
    String settings_table=context.getResources().getString(R.string.db_table_settings);
    try {
      // Empty selection, group, having and order strings add no clause to the built SQL, so this
      // reads the first row of the whole table.
      Cursor cursor = helper.getWritableDatabase()
          .query(settings_table, new String[] {context.getString(R.string.key_param_name)}, "", new String[] {},
              "", "", "", "1");
      int count = cursor.getCount();
      cursor.close();
      if (count == 1)
        return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Returns every settings row as a name to value map. A failed query, for example when there is
   * no settings table, leaves read_ok false and the result empty, and an empty table also gives an
   * empty map. The helper created here is closed before returning, and the map stays usable after
   * the database is closed.
   */
  public static ContentValues loadValues(Context con) {
    final ContentValues values = new ContentValues();

    final String settings_table = con.getResources().getString(R.string.db_table_settings);
    final SQLiteOpenHelper s_helper = new AppDatabaseHelper(con);
    // The query selects these literal column names, while the loop below finds them by the
    // resource key names in res_cols. The two must name the same columns, otherwise getColumnIndex
    // gives -1 and getString fails outside the try.
    final String[] cols = {"cfg_param_name", "cfg_param_value"};
    String[] res_cols = {con.getResources().getString(R.string.key_param_name),
        con.getResources().getString(R.string.key_param_value)};

    Cursor query = null;
    boolean read_ok = false;
    String cfg_param_name;
    String cfg_param_value;
    try {
      // read all rows of the settings table
      query = s_helper.getWritableDatabase()
          .query(settings_table, cols, null, null, null, null, null, null);
      read_ok = true;
    } catch (Exception e) {
    }

    // When query threw, read_ok stays false and query stays null, so nothing is read. moveToFirst
    // returns false on an empty result, so the do-while body, which assumes a current row, is
    // skipped.
    if (read_ok && query != null) {
      if (query.moveToFirst()) {
        do {
          cfg_param_name = query.getString(query.getColumnIndex(res_cols[0]));
          cfg_param_value = query.getString(query.getColumnIndex(res_cols[1]));
          // ContentValues.put replaces an earlier value under the same name, so a repeated name
          // would keep the value of the last row read.
          values.put(cfg_param_name, cfg_param_value);
        } while (query.moveToNext());
      }
    }
    if (query != null) {
      query.close();
    }
    // The helper was created in this call, so it is closed here rather than left to the caller.
    s_helper.close();
    return values;
  }

  /**
   * Looks up one setting by exact name through a parameterised WHERE, so param is bound as an
   * argument and not spliced into the SQL text. It returns the value of the first matching row. It
   * returns null when no row matches, the table is missing or the query throws, and a stored NULL
   * value also comes back as null. It opens and closes its own helper, so migrateStorage and
   * updateStoragePath can call it while another helper is open.
   */
  public static String getSettingValue(Context con, String param) {
    String value = null;

    SQLiteOpenHelper s_helper = new AppDatabaseHelper(con);
    ContentValues values = new ContentValues();
    final String[] res_cols = {con.getResources().getString(R.string.key_param_name),
        con.getResources().getString(R.string.key_param_value)};

    final String where_condition = con.getString(R.string.key_param_name) + " = ?";
    final String[] where_args = {param};

    final String settings_table = con.getResources().getString(R.string.db_table_settings);
    Cursor query = null;
    try {
      query = s_helper.getWritableDatabase()
          .query(settings_table, res_cols, where_condition, where_args, null, null, null, null);
      if (query != null) {
        // moveToFirst is false when no row matches the name, leaving value at its initial null.
        if (query.moveToFirst()) {
          value = query.getString(query.getColumnIndex(con.getResources().getString(R.string.key_param_value)));
        }
      }
    } catch (Exception e) {
    }

    // The cursor is closed after the try, so a cursor obtained before a failure in moveToFirst or
    // getString is still released.
    if (query != null) {
      query.close();
    }

    s_helper.close();

    return value;
  }

  /**
   * Moves a file or a whole directory tree from _orig to _dest, recursing depth-first. For a
   * directory, each child is moved to a same-named entry under _dest and then the emptied source
   * directory is deleted. For a file, missing parent directories of _dest are created and the file
   * is renamed into place; for example, orig/a/b.txt ends up as dest/a/b.txt after dest/a is made.
   * Any failed step throws a message-less RuntimeException, leaving whatever was already moved at
   * the destination; both callers catch it.
   */
  private static void moveFiles(File _orig, File _dest) {
    if (_orig.isDirectory()) {
      for (File file : _orig.listFiles())
        moveFiles(file, new File(_dest, file.getName()));
      // File.delete fails on a non-empty directory, which is why every child is moved out before
      // the source directory is removed.
      if (!_orig.delete())
        throw new RuntimeException();
    } else {
      // Existence is checked first because mkdirs returns false when the directory already exists,
      // which would otherwise count as a failure.
      if (!_dest.getParentFile().exists())
        if (!_dest.getParentFile().mkdirs())
          throw new RuntimeException();
      // renameTo reports failure by returning false rather than throwing, so the result is turned
      // into an exception here. A rename between different file systems is one case where it can
      // return false.
      if (!_orig.renameTo(_dest))
        throw new RuntimeException();
    }
  }

  /**
   * Overwrites the value of an existing setting row matched by name. It never inserts, so a name
   * with no row stays absent and update changes zero rows. Concatenating an empty string turns a
   * null request_val into the text null. The database calls are not inside a try, so a failure to
   * open or update reaches the caller.
   */
  public static void setSettingValue(Context con, String param, String request_val) {
    SQLiteOpenHelper s_helper = new AppDatabaseHelper(con);
    ContentValues values = new ContentValues();

    final String where_condition = con.getString(R.string.key_param_name) + " = ?";
    final String[] where_args = {param};

    final String table = con.getResources().getString(R.string.db_table_settings);
    values.clear();
    values.put(con.getString(R.string.key_param_value), request_val + "");
    s_helper.getWritableDatabase().update(table, values, where_condition, where_args);

    s_helper.close();
  }

  /**
   * Moves the storage directory to <first external files dir>/<storage_root_path> when the stored
   * path differs, then stores the new path; a failed move keeps the old one. Does nothing when
   * external storage is unavailable or the settings table is missing or empty.
   */
  public static void migrateStorage(Context con) {
    // getExternalFilesDirs returns an array whose entries may be null for storage that is not
    // currently available; only the first entry is checked, and it is the one used below.
    if (ContextCompat.getExternalFilesDirs(con, null)[0] == null)
      return;

    // This helper serves only the table check and the final update; getSettingValue below opens a
    // second helper of its own.
    SQLiteOpenHelper s_helper = new AppDatabaseHelper(con);
    ContentValues values = new ContentValues();
    final String where_condition = con.getString(R.string.key_param_name) + " = ?";
    final String[] where_args = {con.getString(R.string.key_param_db_stroage_dir)};
    final String table = con.getResources().getString(R.string.db_table_settings);

    // The local helper was created in this call, so each early return closes it first.
    if (!hasSettingsTable(con, (AppDatabaseHelper) s_helper)) {
      s_helper.close();
      return;
    }

    String orig_storage_dir = getSettingValue(con, con.getString(R.string.key_param_db_stroage_dir));
    // The target is the first external files directory, a separator and the storage_root_path
    // resource; for example, a directory /x/files and a root path of data give /x/files/data.
    // initDatabase stores a path built the same way, so on a fresh install the stored path equals
    // this target and no move happens.
    String new_storage_dir =
        ContextCompat.getExternalFilesDirs(con, null)[0] + File.separator + con.getString(R.string.storage_root_path);
    // A null or unchanged stored path skips the move. A failed move is logged and keeps the old
    // path stored, since the files left behind are still there.
    if (orig_storage_dir != null && !orig_storage_dir.equals(new_storage_dir)) {
      try {
        File orig_f = new File(orig_storage_dir);
        File new_f = new File(new_storage_dir);
        moveFiles(orig_f, new_f);
      } catch (Exception e) {
        e.printStackTrace();
        s_helper.close();
        return;
      }
    }

    values.clear();
    // Writing the name column with the same name as the WHERE argument leaves it unchanged, so in
    // effect only the value changes. If no row carries that name, update touches nothing and no
    // row is inserted.
    values.put(con.getString(R.string.key_param_name), con.getString(R.string.key_param_db_stroage_dir));
    values.put(con.getString(R.string.key_param_value), new_storage_dir + "");
    // A failed update is swallowed, so the caller cannot tell whether the new path was stored.
    try {
      s_helper.getWritableDatabase().update(table, values, where_condition, where_args);
    } catch (Exception e) {
    }

    s_helper.close();
  }

  /**
   * Runs the same migration as migrateStorage but through the caller's open helper, which it never
   * closes, so the caller keeps ownership and can go on using the database. The stored path is
   * still read through getSettingValue, which opens a separate helper. A failed move returns
   * before the update and keeps the old path stored. A failed update is swallowed.
   */
  public static void updateStoragePath(Context con, AppDatabaseHelper databaseHelper) {
    if (ContextCompat.getExternalFilesDirs(con, null)[0] == null)
      return;

    ContentValues values = new ContentValues();
    final String where_condition = con.getString(R.string.key_param_name) + " = ?";
    final String[] where_args = {con.getString(R.string.key_param_db_stroage_dir)};
    final String table = con.getResources().getString(R.string.db_table_settings);

    if (!hasSettingsTable(con, databaseHelper)) {
      return;
    }

    String orig_storage_dir = getSettingValue(con, con.getString(R.string.key_param_db_stroage_dir));
    String new_storage_dir =
        ContextCompat.getExternalFilesDirs(con, null)[0] + File.separator + con.getString(R.string.storage_root_path);
    if (new_storage_dir == null)
      return;

    // A null stored path, from a missing row or a NULL value, skips the move but still lets the
    // update run, and for a missing row that update changes nothing.
    if (orig_storage_dir != null && !orig_storage_dir.equals(new_storage_dir)) {
      try {
        File orig_f = new File(orig_storage_dir);
        File new_f = new File(new_storage_dir);
        moveFiles(orig_f, new_f);
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }

    values.clear();
    values.put(con.getString(R.string.key_param_name), con.getString(R.string.key_param_db_stroage_dir));
    values.put(con.getString(R.string.key_param_value), new_storage_dir + "");
    try {
      databaseHelper.getWritableDatabase().update(table, values, where_condition, where_args);
    } catch (Exception e) {
    }
  }

  /**
   * Instance version of getSettingValue that uses the stored context. It does the same
   * parameterised lookup by name, returns null for a missing row, a missing table or a failed
   * query, and opens and closes its own helper per call. initDatabase calls it while its own
   * helper is still open, to read back work-time and work-day settings it has just inserted.
   */
  public String getValue(String conf_param_name) {
    SQLiteOpenHelper s_helper = new AppDatabaseHelper(this.context);
    ContentValues values = new ContentValues();
    String res_value = null;

    String[] res_cols = {context.getResources().getString(R.string.key_param_name),
        this.context.getResources().getString(R.string.key_param_value)};

    String where_condition = this.context.getString(R.string.key_param_name) + " = ?";
    String[] where_args = {conf_param_name};

    String table = context.getResources().getString(R.string.db_table_settings);
    Cursor query = null;
    try {
      query = s_helper.getWritableDatabase()
          .query(table, res_cols, where_condition, where_args, null, null, null, null);
      if (query != null) {
        if (query.moveToFirst()) {
          res_value = query.getString(
              query.getColumnIndex(context.getResources().getString(R.string.key_param_value)));
        }
      }
    } catch (Exception e) {
    }

    if (query != null) {
      query.close();
    }

    s_helper.close();

    return res_value;
  }

  /**
   * Creates every missing table, seeds it and then returns true. Tables are handled in a fixed
   * order because later seed rows store ids returned by earlier inserts: schedule ids go into
   * recipients and events, contact and recipient ids into events, and the first recipient id into
   * the history journal. When a source table already existed, its id variables keep their zero
   * defaults, so dependent rows refer to id 0. A failing insertOrThrow escapes as an SQLException
   * and stops the run before later tables are checked. default_language must be non-null.
   */
  public boolean initDatabase(String default_language) {
    final Resources res = context.getApplicationContext().getResources();
    // One helper serves the whole run and is closed near the end; SQLiteOpenHelper keeps its
    // database open, so every getWritableDatabase call below returns the same connection.
    final AppDatabaseHelper settingsDBHelper = new AppDatabaseHelper(this.context);
    String settings_table;
    String[] res_cols;
    Cursor query = null;
    boolean query_ok = false;

    ContentValues values = new ContentValues();

    // check if settings table exists; if not create and fill it.
    settings_table = context.getResources().getString(R.string.db_table_settings);
    // Probe column for every table after the settings table; each of those tables is created with
    // an _id column, so a probe fails when its table is missing or cannot be read.
    res_cols = new String[] {"_id"};
    // Empty selection and no arguments: each probe reads at most one row of the whole table, and
    // the code uses only whether query threw, never the rows.
    String where_condition = "";
    String[] where_args = {};

    // The settings block runs when hasSettingsTable reports false, which includes an existing but
    // empty table. In that case CREATE TABLE fails because the table exists, and break
    // fill_settings leaves the labelled if. No defaults are inserted, and the schedule probe runs
    // next.
    fill_settings:
    if (!hasSettingsTable(this.context, settingsDBHelper)) {
      // Setting names are the primary key, so inserting one name twice makes insertOrThrow throw;
      // each default row below must use a distinct name resource.
      String settings_string = "CREATE TABLE " + settings_table + "(" +
          res.getString(R.string.key_param_name) + " TEXT PRIMARY KEY," +
          res.getString(R.string.key_param_value) + " TEXT )";

      try {
        settingsDBHelper.getWritableDatabase().execSQL(settings_string);
      } catch (Exception e) {
        // skip the default values and go on with the other tables
        break fill_settings;
      }
      // setVersion(1) stores 1 as the database user_version, the number SQLiteOpenHelper compares
      // with its own version when it next opens the file; the same calls follow several later
      // CREATE statements.
      settingsDBHelper.getWritableDatabase().setVersion(1);
      settingsDBHelper.getWritableDatabase().setLocale(Locale.getDefault());
      settingsDBHelper.getWritableDatabase().setLockingEnabled(true);

      // fill settings table with default values:
      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_work_days));
      // Work days are a comma-separated list of day numbers. The preferences block below splits
      // this on commas and parses each part as an integer, so the value must stay digits and
      // commas with no spaces.
      values.put(res.getString(R.string.key_param_value), "1,2,3,4,5,6");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_delays_min));
      values.put(res.getString(R.string.key_param_value), "15");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_notif_light));
      values.put(res.getString(R.string.key_param_value), "ALWAYS");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_work_time_from));
      // The work-from and work-to rows are read back by the preferences block, which keeps only
      // the hour part of each.
      values.put(res.getString(R.string.key_param_value), "10:00");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_work_time_to));
      values.put(res.getString(R.string.key_param_value), "19:00");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.historyJournalLength));
      // The integer resource is put as an Integer into a TEXT column; SQLite's TEXT affinity
      // converts it to decimal text, so it reads back as a string like the other values.
      values.put(res.getString(R.string.key_param_value), res.getInteger(R.integer.historyJournalLengthDefValue));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      // length() is called on default_language, so it must not be null; any value shorter than two
      // characters is replaced by en before being stored.
      if (default_language.length() < 2)
        default_language = "en";
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_language));
      values.put(res.getString(R.string.key_param_value), default_language + "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_sender_name));
      values.put(res.getString(R.string.key_param_value), "Android Application");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.db_version));
      // Prefixing an empty string stores the version resource as text, so an integer 3 becomes the
      // string 3.
      values.put(res.getString(R.string.key_param_value), "" + res.getInteger(R.integer.db_version_value));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_schedule_bg_preview));
      values.put(res.getString(R.string.key_param_value), "7");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.param_pass_code));
      values.put(res.getString(R.string.key_param_value), "-1");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.secret_question_1));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.secret_answer_1));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_enable_backup));
      // The backup flag is Y when AppPermissionChecker reports either write or read permission and
      // N otherwise. It is decided once, when this row is first inserted.
      if (AppPermissionChecker.hasWritePermission(context)
          || AppPermissionChecker.hasReadPermission(context)) {
        values.put(res.getString(R.string.key_param_value), "Y");
      } else {
        values.put(res.getString(R.string.key_param_value), "N");
      }
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      new StoreManager();
      // This uses the same path formula that migrateStorage and updateStoragePath use for their
      // target, which is why those methods find nothing to move right after a fresh install.
      String working_path = ContextCompat.getExternalFilesDirs(context, null)[0] +
          File.separator + context.getString(R.string.storage_root_path);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.key_param_db_stroage_dir));
      values.put(res.getString(R.string.key_param_value), working_path + "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      // The directory is made when missing; mkdirs reports failure through a return value that is
      // not read, so a directory that could not be created goes unnoticed here.
      File f = new File(working_path);
      if (!f.isDirectory()) {
        try {
          f.mkdirs();
        } catch (Exception e) {
        }
      }

      // The statistics and counter rows start empty or with fixed numeric text; like every setting
      // value they are stored as TEXT and parsed by whoever reads them.
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.stats_total_cost_value));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.stats_total_cost_timestamp));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.stats_total_cost_days_offset));
      values.put(res.getString(R.string.key_param_value), "5");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_cost_SMS_count));
      values.put(res.getString(R.string.key_param_value), "15000");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_cost_currency));
      values.put(res.getString(R.string.key_param_value),
          res.getString(R.string.total_cost_currency_default));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_cost_MMS_count));
      values.put(res.getString(R.string.key_param_value),
          res.getString(R.string.total_cost_MMS_count_default));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_cost_flash_count));
      values.put(res.getString(R.string.key_param_value),
          res.getString(R.string.total_cost_flash_count_default));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_send_ok_SMS_perc));
      values.put(res.getString(R.string.key_param_value),
          "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_send_error_SMS_perc));
      values.put(res.getString(R.string.key_param_value),
          "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.key_exceptions_to_local_folder));
      values.put(res.getString(R.string.key_param_value),
          "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_send_ok_id));
      values.put(res.getString(R.string.key_param_value),
          "-1");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_send_error_id));
      values.put(res.getString(R.string.key_param_value),
          "-1");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      // Currency.getInstance throws IllegalArgumentException for a locale without a supported
      // country, such as a language-only locale or a region like es-419; such a locale takes the
      // fallback below, like an empty symbol.
      String default_currency = "";
      try {
        default_currency = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
      } catch (IllegalArgumentException e) {
      }
      if (default_currency.isEmpty()) {
        default_currency = res.getString(R.string.default_currency);
      }
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.system_currency));
      values.put(res.getString(R.string.key_param_value),
          default_currency);
      // The currency symbol, or the default_currency resource when the symbol lookup gave nothing,
      // is stored under system_currency.
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);


      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_send_SMS_ok_count));
      values.put(res.getString(R.string.key_param_value),
          res.getString(R.string.total_send_SMS_ok_count_default));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name),
          res.getString(R.string.total_send_SMS_err_count));
      values.put(res.getString(R.string.key_param_value),
          res.getString(R.string.total_send_SMS_err_count_default));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_reply_json_encryption));
      values.put(res.getString(R.string.key_param_value), "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_privacy_incognito));
      values.put(res.getString(R.string.key_param_value), "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_last_replica_timestamp));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_last_replica_authors));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_fw_count_replica));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_fw_count_circular_replica));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_fwd_sim_band_day));
      values.put(res.getString(R.string.key_param_value), "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.key_param_fwd_sim_band_month));
      values.put(res.getString(R.string.key_param_value), "0");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.query_cpas_source_folder));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.query_cpas_status_folder));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.query_cpas_archive_folder));
      values.put(res.getString(R.string.key_param_value), "");
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);

      values.clear();
      values.put(res.getString(R.string.key_param_name), res.getString(R.string.query_cpas_execution_mode));
      // The execution mode starts as the notify option resource. This is the last settings row, so
      // reaching it means every insert in the block succeeded.
      values.put(res.getString(R.string.key_param_value), res.getString(R.string.query_cpas_execution_mode_notify));
      settingsDBHelper.getWritableDatabase().insertOrThrow(settings_table, null, values);
    }

    // check if schedule table exists, if not create and fill it.
    String schedule_table = res.getString(R.string.db_table_schedule);
    // query_ok is reset before each probe, so a result left from the previous table cannot mark
    // this one as present.
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(schedule_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    // Twenty slots, of which the seeding fills indices 0 to 14. Unfilled slots, and every slot
    // when the schedule table already existed, stay 0 and are then written as schedule references
    // by the recipient and event rows.
    long[] sch_ids = new long[20];
    if (!query_ok) {
      String schd_table_col_name = res.getString(R.string.schedule_table_col_name);
      String schd_table_col_procedure = res.getString(R.string.schedule_table_col_procedure);
      String schd_table_col_period = res.getString(R.string.schedule_table_col_period);
      String schd_table_col_color_id = res.getString(R.string.schedule_table_col_color_id);
      String schd_table_col_times_per_cycle = res.getString(R.string.schedule_table_col_times_per_cycle);
      String schedule_table_col_recipient_id = res.getString(R.string.schedule_table_col_recipient_id);
      String scheduleTable = context.getResources().getString(R.string.db_table_schedule);
      // Columns left out of the seed inserts take these defaults. For example, the name column
      // becomes -1 for every seed row, and times_per_cycle stays 0 except in the one row that sets
      // it to 1.
      String schedule_string = "CREATE TABLE " + scheduleTable + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          schd_table_col_name + " INTEGER DEFAULT -1," +
          res.getString(R.string.schd_description) + " TEXT DEFAULT ''," +
          schd_table_col_period + " TEXT DEFAULT ''," +
          schedule_table_col_recipient_id + " TEXT DEFAULT ''," +
          res.getString(R.string.schd_procedure_ok_freq) + " TEXT DEFAULT ''," +
          schd_table_col_procedure + " TEXT DEFAULT ''," +
          schd_table_col_times_per_cycle + " INTEGER DEFAULT 0," +
          res.getString(R.string.schd_spreading_coeff) + " INTEGER DEFAULT 1," +
          res.getString(R.string.schd_period_start) + " INTEGER," +
          schd_table_col_color_id + " INTEGER DEFAULT -1," +
          res.getString(R.string.common_table_col_ref_id) + " INTEGER DEFAULT -1 )";

      // A failed CREATE is swallowed; if the table is still missing, the first insertOrThrow below
      // throws and ends initDatabase with an exception.
      try {
        settingsDBHelper.getWritableDatabase().execSQL(schedule_string);
      } catch (Exception e) {
      }
      settingsDBHelper.getWritableDatabase().setVersion(1);
      settingsDBHelper.getWritableDatabase().setLocale(Locale.getDefault());
      settingsDBHelper.getWritableDatabase().setLockingEnabled(true);

      // Each seed schedule stores one label resource as both description and procedure, a start
      // value from an integer resource and a colour id from ColorMap.ids. The colour index runs
      // one ahead of the sch_ids slot, so slot 0 takes ids[1] and slot 14 takes ids[15].
      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_paraph));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_paraph));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_paraph));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[1]);
      // insertOrThrow returns the new row id, which is kept for the recipient and event seeds; on
      // a freshly created table these are normally 1 to 15 in insert order.
      sch_ids[0] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_echinata));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_echinata));
      // Only this seed sets times_per_cycle, to 1; the other fourteen keep the column default 0.
      values.put(res.getString(R.string.schedule_table_col_times_per_cycle), 1);
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_echinata));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[2]);
      sch_ids[1] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_flowers));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_flowers));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_flowers));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[3]);
      sch_ids[2] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_emergency));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_emergency));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_emergency));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[4]);
      sch_ids[3] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_nectar));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_nectar));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_nectar));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[5]);
      sch_ids[4] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_walnut));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_walnut));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_walnut));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[6]);
      sch_ids[5] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_oak_pin));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_oak_pin));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_oak_pin));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[7]);
      sch_ids[6] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_ash));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_ash));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_ash));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[8]);
      sch_ids[7] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_larch));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_larch));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_larch));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[9]);
      sch_ids[8] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_chestnut));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_chestnut));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_chestnut));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[10]);
      sch_ids[9] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_olive));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_olive));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_olive));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[11]);
      sch_ids[10] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_hornbeam));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_hornbeam));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_hornbeam));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[12]);
      sch_ids[11] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_elm));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_elm));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_elm));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[13]);
      sch_ids[12] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_gentian));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_gentian));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_gentian));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[14]);
      sch_ids[13] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);

      values.clear();
      values.put(res.getString(R.string.schd_description), res.getString(R.string.sch_label_bach_vine));
      values.put(res.getString(R.string.schedule_table_col_procedure),
          res.getString(R.string.sch_label_bach_vine));
      values.put(res.getString(R.string.schd_period_start),
          res.getInteger(R.integer.int_value_bach_vine));

      values.put(res.getString(R.string.schedule_table_col_color_id), ColorMap.ids[15]);
      sch_ids[14] = settingsDBHelper.getWritableDatabase().insertOrThrow(schedule_table, null, values);
    }

    // check if contacts table exists if not create and fill it
    String contact_table = res.getString(R.string.db_table_contacts);
    // Same probe pattern as above; when the probe succeeds, existing contacts are left untouched
    // and the contact ids stay 0.
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(contact_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) { }

    // Room for seventeen ids, but only the first four are filled. When the contacts table already
    // existed, all stay 0, so the event contact lists below read 0:0 and similar.
    long[] contacts_ids = new long[17];
    if (!query_ok) {
      String contact_table_col_name = res.getString(R.string.contact_table_col_name);
      String contact_table_col_phone_number = res.getString(R.string.contact_table_col_phone_number);
      String contact_table_col_phone_type = res.getString(R.string.contact_table_col_phone_type);
      String contact_table_col_weight_m = res.getString(R.string.contact_table_col_weight_m);
      String contact_table_col_weight_day = res.getString(R.string.contact_table_col_weight_day);
      String contactTable = context.getResources().getString(R.string.db_table_contacts);
      String contact_string = "CREATE TABLE " + contactTable + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          contact_table_col_name + " TEXT    DEFAULT ''," +
          contact_table_col_phone_number + " TEXT    DEFAULT ''," +
          contact_table_col_phone_type + " INTEGER DEFAULT  0," +
          contact_table_col_weight_m + " INTEGER DEFAULT  1," +
          contact_table_col_weight_day + " INTEGER DEFAULT -1," +
          res.getString(R.string.contact_table_col_weight_day_d) + " REAL DEFAULT 0.0)";

      try {
        settingsDBHelper.getWritableDatabase().execSQL(contact_string);
      } catch (Exception e) {
      }
      settingsDBHelper.getWritableDatabase().setVersion(1);
      settingsDBHelper.getWritableDatabase().setLocale(Locale.getDefault());

      // Four parallel arrays of resource ids indexed together: entry i of names, phones, weights
      // and weight_week_days describes default contact i.
      int[] names = new int[4];
      names[0] = R.string.contact_01_name;
      names[1] = R.string.contact_02_name;
      names[2] = R.string.contact_03_name;
      names[3] = R.string.contact_04_name;
      int[] phones = new int[4];
      phones[0] = R.string.contact_01_mnumber;
      phones[1] = R.string.contact_02_mnumber;
      phones[2] = R.string.contact_03_mnumber;
      phones[3] = R.string.contact_04_mnumber;
      int[] weights = new int[4];
      weights[0] = R.string.contact_01_weight;
      weights[1] = R.string.contact_02_weight;
      weights[2] = R.string.contact_03_weight;
      weights[3] = R.string.contact_04_weight;
      int[] weight_week_days = new int[4];
      weight_week_days[0] = R.string.contact_wd_01_weight;
      weight_week_days[1] = R.string.contact_wd_02_weight;
      weight_week_days[2] = R.string.contact_wd_03_weight;
      weight_week_days[3] = R.string.contact_wd_04_weight;

      // now create the 4 default contacts
      for (int i = 0; i < 4; i++) {
        values.clear();
        values.put(res.getString(R.string.contact_table_col_name), res.getString(names[i]));
        values.put(res.getString(R.string.contact_table_col_phone_number), res.getString(phones[i]));
        // Only the first contact gets phone type 1; the other three get 0, which is also the
        // column default.
        if (i == 0)
          values.put(res.getString(R.string.contact_table_col_phone_type), 1);
        else
          values.put(res.getString(R.string.contact_table_col_phone_type), 0);
        // Weights are parsed from string resources before storing: weights into a REAL column as a
        // double, weight_week_days into an INTEGER column as an int. A resource that is not a
        // number throws NumberFormatException out of initDatabase.
        values.put(res.getString(R.string.contact_table_col_weight_day_d),
            Double.parseDouble(res.getString(weights[i])));
        values.put(res.getString(R.string.contact_table_col_weight_day),
            Integer.parseInt(res.getString(weight_week_days[i])));

        contacts_ids[i] =
            settingsDBHelper.getWritableDatabase().insertOrThrow(contact_table, null, values);
      }
    }

    // check if recipients table exists if not create and fill it:
    String recipient_table = res.getString(R.string.db_table_recipients);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(recipient_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    // Recipient ids used by the event and history seeds; they stay 0 if the recipients table
    // already existed. The remaining four inserts are not kept because nothing later refers to
    // them.
    long rec1 = 0, rec2 = 0, rec3 = 0;
    if (!query_ok) {
      String recipient_table_col_name = res.getString(R.string.recipient_table_col_name);
      String recipient_table_col_type = res.getString(R.string.recipient_table_col_type);
      String recipient_table_col_phone_number = res.getString(R.string.recipient_table_col_phone_number);
      String recipient_table_col_file_email = res.getString(R.string.recipient_table_col_file_email);
      String recipient_table_col_file_folder = res.getString(R.string.recipient_table_col_file_folder);
      String recipient_table_col_email = res.getString(R.string.recipient_table_col_email);
      String recipient_table_col_location_name = res.getString(R.string.recipient_table_col_location_name);
      String recipient_table_col_email_format = res.getString(R.string.recipient_table_col_email_format);
      // The recipient name column is declared INTEGER and receives a schedule id from sch_ids in
      // the seeds below.
      String recipient_string = "CREATE TABLE " + recipient_table + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          recipient_table_col_name + " INTEGER," +
          recipient_table_col_type + " INTEGER," +
          recipient_table_col_phone_number + " TEXT," +
          recipient_table_col_location_name + " TEXT, " +
          recipient_table_col_file_folder + " TEXT, " +
          recipient_table_col_email + " TEXT," +
          recipient_table_col_email_format + " TEXT DEFAULT ''," +
          recipient_table_col_file_email + " TEXT," +
          res.getString(R.string.common_table_col_ref_id) + " INTEGER DEFAULT -1 )";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(recipient_string);
      } catch (Exception e) {
      }
      settingsDBHelper.getWritableDatabase().setVersion(1);
      settingsDBHelper.getWritableDatabase().setLocale(Locale.getDefault());
      settingsDBHelper.getWritableDatabase().setLockingEnabled(true);

      // fill recipients table with default values...
      values.clear();
      // Seed recipients 1 to 7 refer to schedule slots 0 to 6 in order. Each gets type -1, and its
      // format column is the scd_rec_format_id resource followed by _1 to _7.
      values.put(recipient_table_col_name, sch_ids[0]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_01));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_01_previous));
      values.put(recipient_table_col_file_folder, "+41601601601");
      values.put(recipient_table_col_email, "user1@mail1.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_1");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_01_next));
      rec1 = settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);

      values.clear();
      values.put(recipient_table_col_name, sch_ids[1]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_02));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_02_previous));
      values.put(recipient_table_col_file_folder, "+42602602602");
      values.put(recipient_table_col_email, "user2@mail2.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_2");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_02_next));
      rec2 = settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);

      values.clear();
      values.put(recipient_table_col_name, sch_ids[2]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_03));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_03_previous));
      values.put(recipient_table_col_file_folder, "+43603603603");
      values.put(recipient_table_col_email, "user3@mail3.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_3");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_03_next));
      rec3 = settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);

      values.clear();
      values.put(recipient_table_col_name, sch_ids[3]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_04));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_04_previous));
      values.put(recipient_table_col_file_folder, "+44604604604");
      values.put(recipient_table_col_email, "user4@mail4.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_4");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_04_next));
      settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);

      values.clear();
      values.put(recipient_table_col_name, sch_ids[4]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_05));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_05_previous));
      values.put(recipient_table_col_file_folder, "+45605605605");
      values.put(recipient_table_col_email, "user5@mail5.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_5");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_05_next));
      settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);

      values.clear();
      values.put(recipient_table_col_name, sch_ids[5]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_06));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_06_previous));
      values.put(recipient_table_col_file_folder, "+46606606606");
      values.put(recipient_table_col_email, "user6@mail6.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_6");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_06_next));
      settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);

      values.clear();
      values.put(recipient_table_col_name, sch_ids[6]);
      values.put(recipient_table_col_type, -1);
      values.put(recipient_table_col_phone_number, res.getString(R.string.recipient_option_07));
      values.put(recipient_table_col_location_name, res.getString(R.string.recipient_option_07_previous));
      values.put(recipient_table_col_file_folder, "+47607607607");
      values.put(recipient_table_col_email, "user7@mail7.example");
      values.put(recipient_table_col_email_format, res.getString(R.string.scd_rec_format_id)+"_7");
      values.put(recipient_table_col_file_email, res.getString(R.string.recipient_option_07_next));
      settingsDBHelper.getWritableDatabase().insertOrThrow(recipient_table, null, values);
    }

    // check if templates table exists if not create it:
    String template_table = res.getString(R.string.db_table_templates);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(template_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    // The templates table is created with no seed rows.
    if (!query_ok) {
      // create templates table:
      String template_string = "CREATE TABLE " + template_table + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          res.getString(R.string.template_table_col_type) + " INTEGER DEFAULT -1," +
          res.getString(R.string.template_table_col_template) + " TEXT DEFAULT ''," +
          res.getString(R.string.template_table_col_title) + " TEXT DEFAULT ''," +
          res.getString(R.string.template_table_col_notes) + " TEXT DEFAULT ''," +
          res.getString(R.string.common_table_col_ref_id) + " INTEGER DEFAULT -1 )";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(template_string);
      } catch (Exception e) {
      }
    }

    // check if events table exists if not create and fill it
    String events_table = res.getString(R.string.db_table_events);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(events_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    if (!query_ok) {
      // create events table:
      String event_table_col_name = res.getString(R.string.event_table_col_name);
      String event_table_col_duration = res.getString(R.string.event_table_col_duration);
      String event_table_col_reminds_at = res.getString(R.string.event_table_col_reminds_at);
      String event_table_col_reminds_times = res.getString(R.string.event_table_col_reminds_times);
      String event_table_col_year = res.getString(R.string.event_table_col_year);
      String event_table_col_month = res.getString(R.string.event_table_col_month);
      String event_table_col_day = res.getString(R.string.event_table_col_day);
      String event_table_col_hour_from = res.getString(R.string.event_table_col_hour_from);
      String event_table_col_min_from = res.getString(R.string.event_table_col_min_from);
      String event_table_col_secs_from = res.getString(R.string.event_table_col_secs_from);
      String event_table_col_hour_to = res.getString(R.string.event_table_col_hour_to);
      String event_table_col_min_to = res.getString(R.string.event_table_col_min_to);
      String event_table_col_info = res.getString(R.string.event_table_col_info);
      String event_table_col_remind_before = res.getString(R.string.event_table_col_remind_before);
      String event_table_col_curr_sch_count = res.getString(R.string.event_table_col_curr_sch_count);
      String event_table_col_location_name = res.getString(R.string.event_table_col_location_name);
      String event_table_col_vs_id = res.getString(R.string.event_table_col_vs_id);
      String event_table_col_sch_id = res.getString(R.string.event_table_col_sch_id);
      String event_table_col_apt_tit = res.getString(R.string.event_table_col_apt_tit);
      String event_table_col_apt_info = res.getString(R.string.event_table_col_apt_info);
      String event_table_col_apt_ics = res.getString(R.string.event_table_col_apt_ics);
      String event_table_col_valid_from = res.getString(R.string.event_table_col_valid_from);
      String event_table_col_valid_to = res.getString(R.string.event_table_col_valid_to);

      // Event rows rely on these defaults for fields the seeds omit. For example, events two to
      // eight in each pass get total_days_int in the name column only through this DEFAULT, while
      // the first event sets the same value explicitly.
      String event_string = "CREATE TABLE " + events_table + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          event_table_col_name + " INTEGER DEFAULT " + res.getInteger(R.integer.total_days_int) + "," +
          event_table_col_duration + " INTEGER DEFAULT -1," +
          event_table_col_reminds_at + " DATE DEFAULT 'NULL'," +
          event_table_col_year + " INTEGER," +
          event_table_col_month + " INTEGER," +
          event_table_col_day + " INTEGER," +
          event_table_col_hour_from + " INTEGER," +
          event_table_col_min_from + " INTEGER," +
          event_table_col_secs_from + " INTEGER," +
          event_table_col_hour_to + " INTEGER," +
          event_table_col_remind_before + " INTEGER DEFAULT -1," +
          event_table_col_info + " INTEGER," +
          event_table_col_reminds_times + " INTEGER DEFAULT " + res.getInteger(
          R.integer.remind_times_int) + "," +
          event_table_col_vs_id + " TEXT DEFAULT ''," +
          event_table_col_curr_sch_count + " TEXT," +
          event_table_col_sch_id + " INTEGER," +
          res.getString(R.string.common_table_col_ref_id) + " INTEGER DEFAULT -1," +
          event_table_col_apt_tit + " INTEGER DEFAULT -1," +
          event_table_col_apt_ics + " INTEGER DEFAULT -1," +
          event_table_col_min_to + " INTEGER DEFAULT -1," +
          event_table_col_location_name + " TEXT DEFAULT '', " +
          res.getString(R.string.event_table_col_period_type) + " TEXT DEFAULT ''," +
          event_table_col_apt_info + " TEXT DEFAULT ''," +
          event_table_col_valid_from + " DATE DEFAULT 0," +
          event_table_col_valid_to + " DATE DEFAULT 0)";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(event_string);
      } catch (Exception e) {
      }

      // A separate ContentValues for events, cleared before each of the eight inserts in a pass,
      // so no field leaks from one event into the next.
      ContentValues values_e = new ContentValues();
      // Three passes, one per day starting today; c moves forward one day at the end of each pass.
      // The hours shift with i, so pass 0 holds events from 10:15 to 12:15, pass 1 from 11:15 to
      // 13:15 and pass 2 from 12:15 to 14:15.
      Calendar c = Calendar.getInstance();
      // Counts every seeded event, from 0 to 23 across the 24 inserts, so each vs_id gets a
      // distinct number after the event_vs_id_prefix resource.
      int curr_sch_count = 0;
      for (int i = 0; i < 3; ++i) {
        // The version, locale and locking calls are repeated on every pass with the same
        // arguments.
        settingsDBHelper.getWritableDatabase().setVersion(1);
        settingsDBHelper.getWritableDatabase().setLocale(Locale.getDefault());
        settingsDBHelper.getWritableDatabase().setLockingEnabled(true);

        // "contact id:state" pairs
        String contact_states = contacts_ids[0] + ":0";
        values_e.clear();
        // Only the first event of each pass sets the name column and reminds_at explicitly, and it
        // carries a single contact state for the first contact.
        values_e.put(event_table_col_name, res.getInteger(R.integer.total_days_int));
        values_e.put(event_table_col_reminds_at, "2013-07-01");
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is stored as 0 and December as 11.
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 10 + i);
        values_e.put(event_table_col_min_from, 15);
        values_e.put(event_table_col_remind_before, 15);
        // The location column holds recipient ids as comma-separated text; on a fresh install rec1
        // and rec3 are normally 1 and 3, giving 1,3.
        values_e.put(event_table_col_location_name, rec1 + "," + rec3);
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        // Each of the eight events in a pass takes its own start resource, event_start_01 to
        // event_start_08, in the curr_sch_count column; every pass reuses the same eight.
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_01));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        // Events link to schedules by slot. The eight events of a pass use slots 8, 0, 3, 2, 6, 1,
        // 10 and 12 of sch_ids, all of which are filled when the schedule table was created in
        // this run.
        values_e.put(event_table_col_sch_id, sch_ids[8]);
        values_e.put(res.getString(R.string.event_table_col_apt_info), contact_states);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        // The second and third contact lists begin with a comma, for example ,2:0,3:3 for fresh
        // contact ids 2 and 3, while the first has none (1:0). Splitting these on commas gives an
        // empty first element.
        contact_states = "," + contacts_ids[1] + ":0" + "," + contacts_ids[2] + ":3";
        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 10 + i);
        values_e.put(event_table_col_min_from, 30);
        values_e.put(event_table_col_remind_before, 15);
        values_e.put(event_table_col_location_name, rec2 + "");
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_02));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[0]);
        values_e.put(res.getString(R.string.event_table_col_apt_info), contact_states);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        contact_states = "," + contacts_ids[2] + ":3" + "," + contacts_ids[3] + ":0";
        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 10 + i);
        values_e.put(event_table_col_min_from, 45);
        values_e.put(event_table_col_remind_before, 15);
        values_e.put(event_table_col_location_name, rec1 + "," + rec3);
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_03));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[3]);
        values_e.put(res.getString(R.string.event_table_col_apt_info), contact_states);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        // Events four to eight of each pass set no contact list and take the empty default; events
        // six to eight also set no location name.
        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 11 + i);
        values_e.put(event_table_col_min_from, 0);
        values_e.put(event_table_col_remind_before, 30);
        values_e.put(event_table_col_location_name, rec2 + "");
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_04));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[2]);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 11 + i);
        values_e.put(event_table_col_min_from, 30);
        values_e.put(event_table_col_remind_before, 15);
        values_e.put(event_table_col_location_name, rec1 + "");
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_05));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[6]);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 11 + i);
        values_e.put(event_table_col_min_from, 45);
        values_e.put(event_table_col_remind_before, 15);
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_06));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[1]);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 12 + i);
        values_e.put(event_table_col_min_from, 0);
        values_e.put(event_table_col_remind_before, 15);
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_07));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[10]);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        values_e.clear();
        values_e.put(event_table_col_year, c.get(Calendar.YEAR));
        values_e.put(event_table_col_month, c.get(Calendar.MONTH));
        values_e.put(event_table_col_day, c.get(Calendar.DAY_OF_MONTH));
        values_e.put(event_table_col_hour_from, 12 + i);
        values_e.put(event_table_col_min_from, 15);
        values_e.put(event_table_col_remind_before, 15);
        values_e.put(event_table_col_reminds_times, res.getInteger(R.integer.remind_times_int));
        values_e.put(event_table_col_curr_sch_count, res.getString(R.string.event_start_08));
        values_e.put(event_table_col_vs_id,
            context.getResources().getString(R.string.event_vs_id_prefix) + curr_sch_count++);
        values_e.put(event_table_col_sch_id, sch_ids[12]);
        settingsDBHelper.getWritableDatabase().insertOrThrow(events_table, null, values_e);

        // Moves the date forward for the next pass; Calendar rolls over month and year ends
        // itself, so year, month and day stay consistent.
        c.add(Calendar.DATE, 1);
      }
    }

    // check if Alarm clocks table exists if not create and fill it
    String alarm_clocks_table = res.getString(R.string.db_table_alarm_clocks);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(alarm_clocks_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }

    // Alarm seeds set only reminds_at, the remind option and the title; every other column takes
    // its declared default, such as -1 for year, month and day.
    if (!query_ok) {
      // create alarm clocks table:
      String alarm_clocks_table_col_reminds_at = res.getString(R.string.alarm_clocks_table_col_reminds_at);
      String alarm_clocks_table_col_year = res.getString(R.string.alarm_clocks_table_col_year);
      String alarm_clocks_table_col_month = res.getString(R.string.alarm_clocks_table_col_month);
      String alarm_clocks_table_col_day = res.getString(R.string.alarm_clocks_table_col_day);
      String alarm_clocks_table_col_remind_option = res.getString(R.string.alarm_clocks_table_col_remind_option);
      String alarm_clocks_table_col_priority = res.getString(R.string.alarm_clocks_table_col_priority);
      String alarm_clocks_table_col_title = res.getString(R.string.alarm_clocks_table_col_title);
      String alarm_clocks_table_col_info = res.getString(R.string.alarm_clocks_table_col_info);
      String alarm_clocks_table_col_curr_sch_count =
          res.getString(R.string.alarm_clocks_table_col_curr_sch_count);
      String alarm_clocks_table_col_valid_to = res.getString(R.string.alarm_clocks_table_col_valid_to);

      String alarm_clocks_string = "CREATE TABLE " + alarm_clocks_table + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          alarm_clocks_table_col_reminds_at + " DATE DEFAULT -1," +
          alarm_clocks_table_col_year + " INTEGER DEFAULT -1," +
          alarm_clocks_table_col_month + " INTEGER DEFAULT -1," +
          alarm_clocks_table_col_day + " INTEGER DEFAULT -1," +
          alarm_clocks_table_col_remind_option + " INTEGER DEFAULT 0," +
          alarm_clocks_table_col_priority + " DATE DEFAULT -1," +
          alarm_clocks_table_col_title + " TEXT DEFAULT ''," +
          alarm_clocks_table_col_info + " TEXT DEFAULT ''," +
          alarm_clocks_table_col_curr_sch_count + " TEXT DEFAULT ''," +
          alarm_clocks_table_col_valid_to + " DATE DEFAULT -1," +
          res.getString(R.string.common_table_col_ref_id) + " INTEGER DEFAULT -1, " +
          res.getString(R.string.alarm_clocks_table_col_repeat) + " INTEGER DEFAULT -1 )";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(alarm_clocks_string);
      } catch (Exception e) {
      }

      // Seed alarms start at 07:00 today, with seconds cleared but milliseconds kept from the
      // current time, and step 15 minutes: 07:00, 07:15, 07:30, 07:45 and 08:00.
      Calendar ct = Calendar.getInstance();
      ct.set(Calendar.SECOND, 0);
      ct.set(Calendar.HOUR_OF_DAY, 7);
      ct.set(Calendar.MINUTE, 0);
      for (int i = 0; i < 5; ++i) {
        values.clear();
        values.put(alarm_clocks_table_col_reminds_at, ct.getTimeInMillis());
        // Only the fourth alarm, i == 3 at 07:45, gets remind option 1; the other four get 0.
        if (i == 3)
          values.put(alarm_clocks_table_col_remind_option, 1);
        else
          values.put(alarm_clocks_table_col_remind_option, 0);
        // Titles are the prefix resource, a hyphen and a 1-based number, from prefix-1 up to
        // prefix-5.
        values.put(alarm_clocks_table_col_title,
            context.getResources().getString(R.string.alarm_clocks_table_title_prefix) + "-" + (i + 1));
        settingsDBHelper.getWritableDatabase().insertOrThrow(alarm_clocks_table, null, values);
        ct.add(Calendar.MINUTE, 15);
      }
    }

    // check if Notes table exists otherwise create it
    String notes_table = res.getString(R.string.db_table_notes);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(notes_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    // The notes table is created with no seed rows.
    if (!query_ok) {
      // create notes table:
      String notes_table_col_start_at = res.getString(R.string.notes_table_col_start_at);
      String notes_table_col_json_data = res.getString(R.string.notes_table_col_json_data);
      String notes_table_col_end_at = res.getString(R.string.notes_table_col_end_at);
      String notes_table_col_GPS_lat = res.getString(R.string.notes_table_col_GPS_lat);
      String notes_table_col_GPS_lon = res.getString(R.string.notes_table_col_GPS_lon);
      String notes_table_col_NWLOC_lat = res.getString(R.string.notes_table_col_NWLOC_lat);
      String notes_table_col_NWLOC_lon = res.getString(R.string.notes_table_col_NWLOC_lon);

      String notes_string = "CREATE TABLE " + notes_table + "(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          notes_table_col_start_at + " DATE DEFAULT -1," +
          notes_table_col_json_data + " TEXT DEFAULT ''," +
          notes_table_col_end_at + " DATE DEFAULT -1," +
          res.getString(R.string.notes_table_col_table_name) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_table_ref_id) + " DATE DEFAULT -1," +
          res.getString(R.string.notes_table_col_report_at) + " DATE DEFAULT -1," +
          res.getString(R.string.notes_table_col_place) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_plight) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_trhn_num) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_sci_name) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_barcode) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_icd_code) + " TEXT DEFAULT ''," +
          notes_table_col_GPS_lat + "  REAL DEFAULT 0.0," +
          notes_table_col_GPS_lon + "  REAL DEFAULT 0.0," +
          notes_table_col_NWLOC_lat + "  REAL DEFAULT 0.0," +
          notes_table_col_NWLOC_lon + "  REAL DEFAULT 0.0," +
          res.getString(R.string.notes_table_col_deleted) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_photo) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_voice_msg) + " TEXT DEFAULT ''," +
          res.getString(R.string.notes_table_col_report_at_p) + " INTEGER DEFAULT 0," +
          res.getString(R.string.notes_table_col_report_at_v) + " INTEGER DEFAULT 0," +
          res.getString(R.string.notes_table_col_accuracy) + " REAL DEFAULT -1.0," +
          res.getString(R.string.notes_table_col_altitude) + " REAL DEFAULT -1.0," +
          res.getString(R.string.notes_table_col_wind_speed_set) + " INTEGER DEFAULT 0 )";

      try {
        settingsDBHelper.getWritableDatabase().execSQL(notes_string);
      } catch (Exception ex) {
      }
      ContentValues values_n = new ContentValues();
      Calendar ct = Calendar.getInstance();
    }
    // check if Tagging table exists otherwise create it
    String tagging_table = res.getString(R.string.db_table_tagging);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(tagging_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    // The tagging table is created with no seed rows.
    if (!query_ok) {
      String tagging_table_col_tagged_id = res.getString(R.string.tagging_table_col_tagged_id);
      String tagging_table_col_notes_id = res.getString(R.string.tagging_table_col_notes_id);
      String tagging_table_col_option = res.getString(R.string.tagging_table_col_option);
      String tagging_table_col_phone_type = res.getString(R.string.tagging_table_col_phone_type);
      String tagging_table_col_priority = res.getString(R.string.tagging_table_col_priority);

      String tagging_string = "CREATE TABLE " + tagging_table + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
          tagging_table_col_tagged_id + "  INTEGER DEFAULT 0," +
          tagging_table_col_notes_id + "  INTEGER DEFAULT 0," +
          tagging_table_col_option + " TEXT DEFAULT ''," +
          tagging_table_col_phone_type + " INTEGER DEFAULT 0," +
          tagging_table_col_priority + " REAL DEFAULT 0.0 )";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(tagging_string);
      } catch (Exception ex) {
      }
    }

    // check if Labels table exists otherwise create
    String labels_table = res.getString(R.string.db_table_labels);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(labels_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception e) {
    }
    // The labels table is created with no seed rows.
    if (!query_ok) { // create labels table
      String labels_table_col_model = res.getString(R.string.labels_table_col_model);
      String labels_table_col_model_ref_id = res.getString(R.string.labels_table_col_model_ref_id);
      String labels_table_col_label = res.getString(R.string.labels_table_col_label);
      String labels_string = "CREATE TABLE " + labels_table + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
          labels_table_col_model + "  INTEGER DEFAULT 0," +
          labels_table_col_model_ref_id + "  INTEGER DEFAULT 0," +
          labels_table_col_label + " TEXT DEFAULT '' )";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(labels_string);
      } catch (Exception ex) {
      }
    }

    // is preferences table available?
    String preferences_table = res.getString(R.string.db_table_preferences);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(preferences_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception ex) {
    }
    if (!query_ok) { // create the preferences table and fill it from the work time settings
      final String pref_table_col_day = res.getString(R.string.pref_table_col_day);
      final String pref_table_col_wtime_from = res.getString(R.string.pref_table_col_wtime_from);
      final String pref_table_col_wtime_to = res.getString(R.string.pref_table_col_wtime_to);
      final String pref_table_col_ltime_from = res.getString(R.string.pref_table_col_ltime_from);
      final String pref_table_col_ltime_to = res.getString(R.string.pref_table_col_ltime_to);
      final String pref_table_col_is_work = res.getString(R.string.pref_table_col_is_work);
      // Declared defaults such as 10 and 18 for the two from columns apply only to rows inserted
      // without those values; the seed below sets every column explicitly.
      final String pref_string = "CREATE TABLE " + preferences_table +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          pref_table_col_day + " INTEGER DEFAULT  0," +
          pref_table_col_is_work + " INTEGER DEFAULT  1," +
          pref_table_col_wtime_from + " INTEGER DEFAULT  10," +
          pref_table_col_wtime_to + " INTEGER DEFAULT  0," +
          pref_table_col_ltime_from + " INTEGER DEFAULT  18," +
          pref_table_col_ltime_to + " INTEGER DEFAULT  0 )";

      try {
        // Creation and all seeding share one try. A failed CREATE, a null work-days setting or a
        // non-numeric day skips the remaining steps, so the table may end up with fewer than seven
        // rows, or none.
        settingsDBHelper.getWritableDatabase().execSQL(pref_string);
        settingsDBHelper.getWritableDatabase().setVersion(1);
        settingsDBHelper.getWritableDatabase().setLocale(Locale.getDefault());

        // wh and wl start at 0 and keep it when the matching setting is missing or cannot be
        // parsed; each has its own try, so one bad value does not discard the other.
        int wh = 0, wl = 0;
        try {
          // getValue opens a separate helper and reads the row the settings block inserted above.
          // If that block was skipped, it reads whatever an existing table holds, or null, which
          // makes split throw into the catch.
          String work_time_from = getValue(res.getString(R.string.param_work_time_from));
          // Only the trimmed text before the first colon is used, so 10:00 gives wh = 10 and 19:00
          // gives wl = 19.
          String work_time_arr[] = work_time_from.split(":");
          String work_hour = work_time_arr[0].trim();
          wh = Integer.parseInt(work_hour);
        } catch (Exception e) {
        }
        try {
          String work_time_to = getValue(res.getString(R.string.param_work_time_to));
          String work_time_arr[] = work_time_to.split(":");
          String work_hour = work_time_arr[0].trim();
          wl = Integer.parseInt(work_hour);
        } catch (Exception e) {
        }

        // work days are stored as 1 = Monday ... 7 = Sunday
        String work_days_str = getValue(res.getString(R.string.param_work_days));
        // With the default 1,2,3,4,5,6, the loop sets is_MO through is_SA and leaves is_SU false.
        // Numbers outside 1 to 7 match no case and are ignored, while a part that is not an
        // integer throws into the outer catch.
        String work_days_arr[] = work_days_str.split(",");
        boolean is_MO = false, is_TU = false, is_WE = false, is_TH = false, is_FR = false,
            is_SA = false, is_SU = false;
        for (String dayIndex : work_days_arr) {
          int dayInt = Integer.parseInt(dayIndex);
          switch (dayInt) {
            case 1:
              is_MO = true;
              break;
            case 2:
              is_TU = true;
              break;
            case 3:
              is_WE = true;
              break;
            case 4:
              is_TH = true;
              break;
            case 5:
              is_FR = true;
              break;
            case 6:
              is_SA = true;
              break;
            case 7:
              is_SU = true;
              break;
          }
        }
        // fill preferences table:
        final ContentValues pref_values = new ContentValues();
        // One row per day index 1 to 7; a row is marked as a work day when its index equals the
        // Calendar day constant whose flag was set above.
        int[] day_indexes = {1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < day_indexes.length; ++i) {
          boolean is_work = false;
          if (day_indexes[i] == Calendar.TUESDAY && is_TU)
            is_work = true;
          else if (day_indexes[i] == Calendar.MONDAY && is_MO)
            is_work = true;
          if (day_indexes[i] == Calendar.WEDNESDAY && is_WE)
            is_work = true;
          if (day_indexes[i] == Calendar.THURSDAY && is_TH)
            is_work = true;
          if (day_indexes[i] == Calendar.FRIDAY && is_FR)
            is_work = true;
          if (day_indexes[i] == Calendar.SATURDAY && is_SA)
            is_work = true;
          if (day_indexes[i] == Calendar.SUNDAY && is_SU)
            is_work = true;

          pref_values.clear();
          pref_values.put(pref_table_col_day, day_indexes[i]);
          // Every row gets the same hours: wh in the work-from column, wl in the ltime_from column
          // and 0 in both to columns, so with the defaults that is 10 and 19.
          pref_values.put(pref_table_col_wtime_from, wh);
          pref_values.put(pref_table_col_wtime_to, 0);
          pref_values.put(pref_table_col_ltime_from, wl);
          pref_values.put(pref_table_col_ltime_to, 0);
          pref_values.put(pref_table_col_is_work, is_work ? 1 : 0);
          settingsDBHelper.getWritableDatabase()
              .insertOrThrow(res.getString(R.string.db_table_preferences), null, pref_values);
        }
      } catch (Exception e) {
      }
    }

    // is query CPaaS table available?
    String cpas_query_table = res.getString(R.string.db_table_cpas_query);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(cpas_query_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception ex) {
    }
    // This table is created with no seed rows.
    if (!query_ok) {
      final String cpas_query_table_col_event_start =
          res.getString(R.string.cpas_query_table_col_event_start);
      final String cpas_query_table_col_event_repeat = res.getString(R.string.cpas_query_table_col_event_repeat);
      final String cpas_query_table_col_last_run = res.getString(R.string.cpas_query_table_col_last_run);
      final String cpas_query_table_col_event_end = res.getString(R.string.cpas_query_table_col_event_end);
      final String cpas_query_table_string = "CREATE TABLE " + cpas_query_table +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          cpas_query_table_col_event_start + " INTEGER DEFAULT -1," +
          cpas_query_table_col_event_repeat + " INTEGER DEFAULT -1," +
          cpas_query_table_col_event_end + " DATE DEFAULT 0," +
          cpas_query_table_col_last_run + " DATE DEFAULT 0 )";
      try {
        settingsDBHelper.getWritableDatabase().execSQL(cpas_query_table_string);
      } catch (Exception e) {
      }
      Calendar.getInstance().set(Calendar.SECOND, 0);
    }

    // is history journal table available?
    String history_journal_table = res.getString(R.string.db_table_history_journal);
    query_ok = false;
    try {
      query = settingsDBHelper.getWritableDatabase()
          .query(history_journal_table, res_cols, where_condition, where_args, "", "", "", "1");
      query_ok = true;
    } catch (Exception ex) {
    }
    if (!query_ok) {
      final String history_journal_table_col_host_ref_id =
          res.getString(R.string.history_journal_table_col_host_ref_id);
      final String history_journal_table_col_timestamp =
          res.getString(R.string.history_journal_table_col_timestamp);
      final String history_journal_table_col_num_result =
          res.getString(R.string.history_journal_table_col_num_result);
      final String history_journal_table_col_title = res.getString(R.string.history_journal_table_col_title);
      final String history_string = "CREATE TABLE " + history_journal_table +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          history_journal_table_col_host_ref_id + " INTEGER DEFAULT 0," +
          history_journal_table_col_timestamp + " DATE DEFAULT 0," +
          history_journal_table_col_title + " TEXT DEFAULT ''," +
          history_journal_table_col_num_result + " TEXT DEFAULT '' )";

      try {
        settingsDBHelper.getWritableDatabase().execSQL(history_string);
      } catch (Exception e) {
      }
      // The history seed walks back from now. Each pass subtracts a day, sets minutes to 15 and
      // adds twelve hours, a net step of twelve hours. From 09:40 today, the first row falls at
      // 21:15 yesterday and the second at 09:15 yesterday, giving 11 rows in all.
      Calendar ct = Calendar.getInstance();
      ct.set(Calendar.MILLISECOND, 0);
      final ContentValues history_values = new ContentValues();
      for (int i = 0; i < 11; ++i) {
        ct.add(Calendar.DAY_OF_YEAR, -1);
        ct.set(Calendar.SECOND, 0);
        ct.set(Calendar.MINUTE, 15);
        ct.add(Calendar.HOUR_OF_DAY, 12);
        ct.set(Calendar.MILLISECOND, 0);

        history_values.clear();
        // Every history row points at rec1, which is 0 when the recipients table already existed.
        history_values.put(history_journal_table_col_host_ref_id, rec1);
        history_values.put(history_journal_table_col_timestamp, ct.getTimeInMillis());
        history_values.put(
            history_journal_table_col_title,
            context.getString(R.string.event_vs_id_prefix) + "-" + i);
        // Row i holds min(i + 1, 10) lines joined by newlines, each the sample content resource
        // followed by text and its line number; row 0 has one line, and row 10 stops at ten
        // because of the k >= 10 break.
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k <= i; ++k) {
          if (k >= 10)
            break;
          if (k > 0)
            sb.append("\n");
          sb.append(context.getString(R.string.scd_hist_sample_content_id) + " text " + k);
        }
        history_values.put(history_journal_table_col_num_result, sb.toString());
        settingsDBHelper.getWritableDatabase()
            .insertOrThrow(
                history_journal_table, null, history_values);
      }
    }
    // The most recent probe cursor is closed before the shared helper it came from.
    if (query != null) {
      query.close();
    }
    settingsDBHelper.close();

    // DbLockHelper is initialised and then updated after every table step has run and the helper
    // has been closed.
    DbLockHelper.initialize(context);
    DbLockHelper.update(context);

    // The only return gives true; errors either were swallowed above or leave this method as
    // exceptions before this line.
    return true;
  }

  /**
   * Instance version of setSettingValue. It updates the value of an existing row by name and never
   * inserts, so an unknown name changes nothing. A null conf_param_value is stored as the text
   * null, and database errors reach the caller.
   */
  public void setValue(String conf_param_name, String conf_param_value) {
    SQLiteOpenHelper s_helper = new AppDatabaseHelper(context);
    ContentValues values = new ContentValues();

    String where_condition = this.context.getString(R.string.key_param_name) + " = ?";
    String[] where_args = {conf_param_name};

    String table = context.getResources().getString(R.string.db_table_settings);
    values.clear();
    values.put(this.context.getString(R.string.key_param_value), conf_param_value + "");
    s_helper.getWritableDatabase().update(table, values, where_condition, where_args);

    s_helper.close();
  }
}
