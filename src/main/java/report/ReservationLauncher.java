/*
 * Builds HTML reports of reservations and saves them in the folder kept by StorageAccess.
 * exportReport selects the reservations in a date range, keeps those that match the search and
 * passes their ids to writeReport. writeReport writes the header, calls appendRow once per id to
 * read that row again and format it, and saves the file through the storage framework. It shows a
 * toast saying whether the file was written. dateKey turns a day into the number the SQL compares.
 */
package report;

import app.db.AppDatabaseHelper;
import app.db.AppointmentQueries;
import app.db.DateFormatter;
import app.db.IdListParser;
import app.db.ReportQuery;
import app.storage.StorageAccess;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SearchReservationActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * HTML reports of reservations, written into the folder chosen through StorageAccess: one table
 * row per reservation (date and start time, duration, title, customers, notes).
 */
public abstract class ReservationLauncher {

    /**
     * The report of the reservations the search shows for the range: in pick mode those of the
     * customer, in free-text mode those whose title or notes hold the text.
     */
    public static void exportReport(Activity activity, AppDatabaseHelper db, long customerId, Calendar from,
                                    Calendar to, String ownerName, String fileName, String searchText,
                                    int searchMode) {
        String year = activity.getString(R.string.db_trans_fn_year);
        String month = activity.getString(R.string.db_trans_fn_month);
        String day = activity.getString(R.string.db_trans_fn_date);
        // SQL form of dateKey over the stored columns. The stored month is 0-based, hence the +1.
        String dateKey = year + "*10000+(" + month + "+1)*100+" + day;
        // Skips reservations whose status is "ordered". CAST makes the bound strings compare as
        // integers, and BETWEEN keeps both ends, so the whole of the first and last day is
        // included. Rows come sorted by date and start time, and the report keeps that order.
        Cursor c = db.getReadableDatabase().query(activity.getString(R.string.db_trans_table_name),
                new String[]{"_id", activity.getString(R.string.db_trans_fn_namesurnid),
                        activity.getString(R.string.db_trans_fn_namesurname), activity.getString(R.string.db_trans_fn_notes)},
                activity.getString(R.string.db_trans_fn_statusid) + " <> ? AND " + dateKey + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)",
                new String[]{"" + activity.getResources().getInteger(R.integer.appointment_status_ordered),
                        "" + dateKey(from), "" + dateKey(to)}, null, null,
                year + "," + month + "," + day + "," + activity.getString(R.string.db_trans_fn_stime) + ","
                        + activity.getString(R.string.db_trans_fn_stimemin));
        ArrayList<Long> ids = new ArrayList<Long>();
        // A null search becomes "", which every text contains, so in free-text mode every row in
        // the range is kept.
        String text = searchText == null ? "" : searchText.toLowerCase();
        while (c.moveToNext()) {
            // Free-text mode matches, ignoring case, within the names field and the notes joined
            // by a space. The other mode keeps rows whose customer-id list holds customerId.
            boolean shown = searchMode == SearchReservationActivity.MODE_FREE_TEXT
                    ? ((c.getString(2) == null ? "" : c.getString(2)) + " " + (c.getString(3) == null ? "" : c.getString(3)))
                    .toLowerCase().contains(text)
                    : IdListParser.parseIds(c.getString(1)).contains(customerId);
            if (shown)
                ids.add(c.getLong(0));
        }
        c.close();
        // The heading is the quoted search text or the customer's formatted name, followed by the
        // range as from - to.
        String title = searchMode == SearchReservationActivity.MODE_FREE_TEXT ? "\"" + searchText + "\""
                : AppointmentQueries.formatPersonName(activity, db, customerId, 2);
        writeReport(activity, db, ids, ownerName, title + "  " + DateFormatter.formatDate(activity, from) + " - "
                + DateFormatter.formatDate(activity, to), fileName);
    }

    /** Writes the report of the given reservations as fileName; true when it was written. */
    public static boolean writeReport(Activity activity, AppDatabaseHelper db, ArrayList<Long> reservationIds,
                                      String ownerName, String title, String fileName) {
        // Every value from the database or the caller goes through escape, so stray markup in a
        // title or note shows as text.
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body>\n<h2>").append(escape(ownerName))
                .append("</h2>\n<h3>").append(escape(title)).append("</h3>\n<table border=\"1\">\n<tr>");
        for (int label : new int[]{R.string.rpt_col_date, R.string.rpt_col_duration, R.string.rpt_col_title,
                R.string.rpt_col_customers, R.string.rpt_col_notes})
            html.append("<th>").append(escape(activity.getString(label))).append("</th>");
        html.append("</tr>\n");
        // Each id is read again in appendRow. An id with no row adds nothing.
        for (long id : reservationIds)
            appendRow(activity, db, id, html);
        html.append("</table>\n</body></html>\n");

        // Any failure of storage access, file creation or writing lands in the catch, leaves
        // written false and shows the failure toast.
        boolean written = false;
        try {
            DocumentFile folder = DocumentFile.fromTreeUri(activity, new StorageAccess().getFolderUri(activity));
            DocumentFile file = folder.createFile("text/html", fileName);
            OutputStream out = activity.getContentResolver().openOutputStream(file.getUri());
            out.write(html.toString().getBytes("UTF-8"));
            out.close();
            written = true;
        } catch (Exception e) {
        }
        Toast.makeText(activity, written ? activity.getString(R.string.rpt_written, fileName)
                : activity.getString(R.string.rpt_failed), Toast.LENGTH_LONG).show();
        return written;
    }

    private static void appendRow(Context context, AppDatabaseHelper db, long id, StringBuilder html) {
        // One query per reservation. The column order fixes the indexes used below: 0 to 2 are the
        // date, 3 to 6 the start and end, 7 the names, 8 the notes and 9 the customer ids.
        Cursor c = db.getReadableDatabase().query(context.getString(R.string.db_trans_table_name),
                new String[]{context.getString(R.string.db_trans_fn_year), context.getString(R.string.db_trans_fn_month),
                        context.getString(R.string.db_trans_fn_date), context.getString(R.string.db_trans_fn_stime),
                        context.getString(R.string.db_trans_fn_stimemin), context.getString(R.string.db_trans_fn_eh),
                        context.getString(R.string.db_trans_fn_em), context.getString(R.string.db_trans_fn_namesurname),
                        context.getString(R.string.db_trans_fn_notes), context.getString(R.string.db_trans_fn_namesurnid)},
                "_id = ?", new String[]{"" + id}, null, null, null);
        if (c.moveToFirst()) {
            Calendar day = Calendar.getInstance();
            // Only year, month and day are set, and the time-of-day stays at the current moment.
            // Only the date part is formatted from this value.
            day.set(c.getInt(0), c.getInt(1), c.getInt(2));
            String customers = "";
            for (long customerId : IdListParser.parseIds(c.getString(9))) {
                ContentValues customer = ReportQuery.readRow(context, customerId);
                // Customers that ReportQuery cannot find are skipped, and the others are joined
                // with ", " as first and last name.
                if (customer != null)
                    customers += (customers.isEmpty() ? "" : ", ") + customer.getAsString(context.getString(R.string.customer_fn))
                            + " " + customer.getAsString(context.getString(R.string.customer_ln));
            }
            html.append("<tr><td>").append(escape(DateFormatter.formatDate(context, day) + " "
                    + DateFormatter.formatTime(context, c.getInt(3), c.getInt(4))))
                    .append("</td><td>").append(escape(DateFormatter.formatDuration(context,
                    DateFormatter.getDurationMinutes(c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6)))))
                    .append("</td><td>").append(escape(c.getString(7)))
                    .append("</td><td>").append(escape(customers))
                    .append("</td><td>").append(escape(c.getString(8))).append("</td></tr>\n");
        }
        c.close();
    }

    /** The day as yyyymmdd (month 1-based), as the reports' SQL compares the stored dates. */
    public static int dateKey(Calendar day) {
        // For example, month index 11 and day 31 give year*10000 + 1231. Keys of later days are
        // always larger, so numeric order is date order.
        return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    private static String escape(String text) {
        // '&' is replaced first, so the entities produced for '<', '>' and '"' are not escaped
        // again.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
