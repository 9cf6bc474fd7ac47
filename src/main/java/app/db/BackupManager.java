/*
 * Backs up the app's SQLite tables to one text file through the Storage Access Framework and
 * restores them from such a file. backup creates the file under the tree URI kept by
 * StorageAccess, lists the tables with tables, and writes a header per table followed by one line
 * per row built by line. restore reads the file line by line, matching headers by plain text and
 * rows and fields by regular expressions built from the same tag resources, so both sides must use
 * identical tags. The whole restore runs in one transaction.
 */
package app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.storage.StorageAccess;
import gmin.app.reservations.hr2.free.R;

/**
 * Backup of the database into one file in the folder chosen through StorageAccess, and restore
 * from such a file. The file uses the tokens of ItemStore and RecordStore's line format: a header
 * line per table, then one line per row, each column a field encoded with ValueCodec (a null
 * column is left out): {@code <t:table>} and {@code <r7><fcolumn>value</fcolumn>...</r>}. A field
 * is named by its column, not by ItemStore/RecordStore's field number, and every table goes
 * through the same code: those two carry only some columns of their tables (the timeline's
 * tb_tmln_extra2 and the services' service_description are left out), so a restore through them
 * would not give those back.
 */
public abstract class BackupManager {

    /**
     * Writes every table (the settings too when withSettings) into a new file in the chosen
     * folder. Returns folder + "/" + the file's name, or null when nothing could be written.
     */
    public static String backup(String folder, Activity activity, AppDatabaseHelper helper, boolean withSettings) {
        Uri folderUri = new StorageAccess().getFolderUri(activity);
        if (folderUri == null) {
            return null;
        }
        DocumentFile dir = DocumentFile.fromTreeUri(activity, folderUri);
        // The name is the prefix, then the current local time as YYYYMMDD_HHMMSS, then the suffix;
        // Locale.US keeps the digits Western whatever the device locale.
        String name = activity.getString(R.string.bkp_file_prefix)
                + String.format(Locale.US, "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", System.currentTimeMillis())
                + activity.getString(R.string.bkp_file_suffix);
        DocumentFile file = dir == null ? null : dir.createFile("application/octet-stream", name);
        if (file == null) {
            return null;
        }
        String settings = activity.getString(R.string.db_table_settings);
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            OutputStream out = activity.getContentResolver().openOutputStream(file.getUri());
            for (String table : tables(db)) {
                // Leaving the settings table out means a later restore keeps the device's settings
                // as they are, because only tables present in the file are emptied.
                if (!withSettings && table.equals(settings)) {
                    continue;
                }
                out.write((tag(activity, R.string.bkp_hdr_open) + table + tag(activity, R.string.bkp_hdr_close) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                // rowid is selected first so that line can write it as the record number, and *
                // then gives every column under its own name.
                Cursor c = db.rawQuery("SELECT rowid, * FROM " + table, null);
                while (c.moveToNext()) {
                    out.write((line(activity, c) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                c.close();
            }
            out.close();
        } catch (Exception e) {
            // Any write or query failure deletes the partly written file and reports null.
            file.delete();
            return null;
        }
        return (folder == null ? "" : folder) + File.separator + file.getName();
    }

    /**
     * Reads a backup file back: each table in the file is emptied first (unless merge) and gets the
     * file's rows; tables not in the file stay as they are. mode is ValueCodec's mode of the
     * values (ValueCodec.restoreMode; 0 is the only one). Returns true when all was read.
     */
    public static boolean restore(boolean merge, int mode, Uri uri, Activity activity, AppDatabaseHelper helper) {
        // Only mode 0 is handled; any other mode fails before the file is opened.
        if (uri == null || mode != 0) {
            return false;
        }
        String hdrOpen = tag(activity, R.string.bkp_hdr_open);
        String hdrClose = tag(activity, R.string.bkp_hdr_close);
        Pattern record = Pattern.compile(Pattern.quote(tag(activity, R.string.bkp_rec_open)) + "(\\d+)"
                + Pattern.quote(tag(activity, R.string.bkp_close)) + "(.*)" + Pattern.quote(tag(activity, R.string.bkp_rec_close)));
        // The \1 back-reference requires the closing tag to name the same column as the opening
        // tag. A column name cannot contain '>' and a value cannot contain '<', so values must be
        // encoded with ValueCodec for a field to match.
        Pattern field = Pattern.compile(Pattern.quote(tag(activity, R.string.bkp_field_open)) + "([^>]+)"
                + Pattern.quote(tag(activity, R.string.bkp_close)) + "([^<]*)"
                + Pattern.quote(tag(activity, R.string.bkp_field_close)) + "\\1" + Pattern.quote(tag(activity, R.string.bkp_close)));
        SQLiteDatabase db = helper.getWritableDatabase();
        Set<String> known = new HashSet<>(tables(db));
        // Deletes and inserts share one transaction, so a failure anywhere rolls everything back,
        // including tables that were already emptied.
        db.beginTransaction();
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String table = null;
            for (String text; (text = reader.readLine()) != null; ) {
                if (text.startsWith(hdrOpen) && text.endsWith(hdrClose)) {
                    table = text.substring(hdrOpen.length(), text.length() - hdrClose.length());
                    // A header naming a table this database lacks sets table to null, so that
                    // table's rows are skipped until the next known header.
                    if (!known.contains(table)) {
                        table = null;
                    } else if (!merge) {
                        db.delete(table, null, null);
                    }
                    continue;
                }
                Matcher r = record.matcher(text);
                // Lines before the first header, or lines not shaped like a record, are ignored
                // rather than failing the restore.
                if (table == null || !r.matches()) {
                    continue;
                }
                ContentValues values = new ContentValues();
                Matcher f = field.matcher(r.group(2));
                while (f.find()) {
                    values.put(f.group(1), ValueCodec.decode(f.group(2)));
                }
                // REPLACE lets a restored row overwrite an existing row with the same key instead
                // of aborting the transaction.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            reader.close();
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** The app's tables (SQLite's and Android's own left out). */
    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Ordering by name makes the backup write its tables in a stable order. Leaving out
        // sqlite_ tables and android_metadata keeps internal tables out of the file and out of the
        // set of tables restore accepts.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ? ORDER BY name",
                new String[]{"table", "sqlite_%", "android_metadata"});
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** One row: its rowid (column 0) and each non-null column as a field. */
    private static String line(Activity activity, Cursor c) {
        String close = tag(activity, R.string.bkp_close);
        StringBuilder line = new StringBuilder(tag(activity, R.string.bkp_rec_open)).append(c.getLong(0)).append(close);
        // Column 0 is the rowid, already written as the record number, so fields start at 1; null
        // columns are left out, so on restore they come back as null or as the column default.
        for (int i = 1; i < c.getColumnCount(); i++) {
            if (c.isNull(i)) {
                continue;
            }
            String column = c.getColumnName(i);
            line.append(tag(activity, R.string.bkp_field_open)).append(column).append(close)
                    .append(ValueCodec.encode(c.getString(i)))
                    .append(tag(activity, R.string.bkp_field_close)).append(column).append(close);
        }
        return line.append(tag(activity, R.string.bkp_rec_close)).toString();
    }

    private static String tag(Activity activity, int id) {
        return activity.getString(id);
    }
}
