/*
 * Builds the log screen's text in one pass: a limited, newest-first query on the history journal,
 * each row rendered as a date-time, title and result block, prepended so the output reads oldest
 * first.
 */
package util;

import app.db.AppDatabaseHelper;
import app.db.DateFormatter;
import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.database.Cursor;

import java.util.Calendar;

/**
 * The text of the log screen: the history journal, oldest entry first, each as its date and time
 * and title, then its result lines. At most the last historyJournalLength entries are shown.
 */
public class LogFormatter {

    public static String format(Activity activity, SettingsManager settings, AppDatabaseHelper dbHelper) {
        String timestamp = activity.getString(R.string.history_journal_table_col_timestamp);
        String title = activity.getString(R.string.history_journal_table_col_title);
        String result = activity.getString(R.string.history_journal_table_col_num_result);
        // The setting's text goes straight into the query's LIMIT; a null value leaves the query
        // unlimited.
        String limit = settings.getValue(activity.getString(R.string.historyJournalLength));

        Cursor c = dbHelper.getReadableDatabase().query(activity.getString(R.string.db_table_history_journal),
                new String[]{timestamp, title, result}, null, null, null, null, timestamp + " DESC", limit);
        StringBuilder text = new StringBuilder();
        Calendar when = Calendar.getInstance();
        // Read newest first (so the limit keeps the latest), written oldest first.
        while (c.moveToNext()) {
            when.setTimeInMillis(c.getLong(0));
            // Prepending reverses the read order: rows read as t3, t2, t1 end up as t1, t2, t3,
            // and each block ends with a blank line.
            text.insert(0, DateFormatter.formatDateTime(activity, when) + "  " + c.getString(1) + "\n"
                    + c.getString(2) + "\n\n");
        }
        c.close();
        return text.toString();
    }
}
