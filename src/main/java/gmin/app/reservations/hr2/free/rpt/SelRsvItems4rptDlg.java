/*
 * Lists the reservations of a span of days as check boxes and writes an HTML report of the checked
 * ones into a storage folder. onCreate turns the intent's first day and day count into the
 * inclusive range first..last. That range drives the query in showReservations and the file name
 * and heading in write. Writing needs folder access first: without it the folder chooser is
 * started, and onActivityResult resumes the write once a folder is saved. Each box carries its
 * reservation id, which write reads back from the list.
 */
package gmin.app.reservations.hr2.free.rpt;

import app.db.AppDatabaseHelper;
import app.db.DateFormatter;
import app.db.SettingsManager;
import app.db.ThemeUtils;
import app.storage.StorageAccess;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.ReservationCheckBox;

import report.ReservationLauncher;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks reservations of the days the main screen shows (y, m 0-based, d: the first day; vd: the
 * number of days) and writes their HTML report into the chosen folder; RESULT_OK once written.
 */
public class SelRsvItems4rptDlg extends Activity {

    /**
     * Opened in onCreate and closed in onDestroy; it is also handed to the report writer.
     */
    private AppDatabaseHelper db;
    private final Calendar first = Calendar.getInstance();
    private final Calendar last = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.sel_rsv_items_4rpt);
        db = new AppDatabaseHelper(getApplicationContext());

        Intent in = getIntent();
        // The passed date is used only when the year is positive; otherwise first keeps today from
        // Calendar.getInstance. In both cases the time of day stays the current time.
        if (in.getIntExtra("y", -1) > 0)
            first.set(in.getIntExtra("y", -1), in.getIntExtra("m", 0), in.getIntExtra("d", 1));
        last.setTimeInMillis(first.getTimeInMillis());
        // A vd below 1 counts as 1, so last never precedes first: vd 7 puts last six days after
        // first, and a missing or zero vd makes a single day.
        last.add(Calendar.DATE, Math.max(in.getIntExtra("vd", 1), 1) - 1);
        ((TextView) findViewById(R.id.rpt_days)).setText(rangeText());
        showReservations();

        findViewById(R.id.rpt_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageAccess folder = new StorageAccess();
                // Without access the click only starts the chooser; the write then happens in
                // onActivityResult.
                if (folder.hasAccess(SelRsvItems4rptDlg.this))
                    write();
                else
                    folder.chooseFolder(SelRsvItems4rptDlg.this);
            }
        });
        findViewById(R.id.rpt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private String rangeText() {
        return DateFormatter.formatDate(this, first) + " - " + DateFormatter.formatDate(this, last);
    }

    /** One box per reservation of the days: date, start time, servant and title. */
    private void showReservations() {
        String year = getString(R.string.db_trans_fn_year), month = getString(R.string.db_trans_fn_month),
                day = getString(R.string.db_trans_fn_date), hour = getString(R.string.db_trans_fn_stime),
                minute = getString(R.string.db_trans_fn_stimemin);
        // Builds a yyyymmdd number from the stored 0-based month, so one integer comparison covers
        // spans across months and years: month 2 and day 5 give year*10000 + 305.
        String dateKey = "a." + year + "*10000+(a." + month + "+1)*100+a." + day;
        // The LEFT JOIN keeps reservations whose colour id matches no servant row, and their
        // servant part is then empty. CAST turns the bound text arguments into integers, so
        // BETWEEN compares numbers. Reservations with the ordered status are left out, and rows
        // come in start order.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT a._id, a." + year + ", a." + month + ", a." + day + ", a."
                        + hour + ", a." + minute + ", a." + getString(R.string.db_trans_fn_namesurname) + ", s."
                        + getString(R.string.key_servant_firstname) + ", s." + getString(R.string.key_servant_lastname)
                        + " FROM " + getString(R.string.db_trans_table_name) + " a LEFT JOIN " + getString(R.string.tbl_groups)
                        + " s ON s._id = a." + getString(R.string.db_trans_fn_colorid)
                        + " WHERE a." + getString(R.string.db_trans_fn_statusid) + " <> ? AND " + dateKey
                        + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER) ORDER BY a." + year + ", a." + month + ", a."
                        + day + ", a." + hour + ", a." + minute,
                new String[]{"" + getResources().getInteger(R.integer.appointment_status_ordered), "" + ReservationLauncher.dateKey(first),
                        "" + ReservationLauncher.dateKey(last)});
        LinearLayout list = (LinearLayout) findViewById(R.id.rpt_list);
        list.removeAllViews();
        while (c.moveToNext()) {
            Calendar date = Calendar.getInstance();
            date.set(c.getInt(1), c.getInt(2), c.getInt(3));
            ReservationCheckBox box = new ReservationCheckBox(this, c.getLong(0));
            // Null name columns become empty strings, and trim drops the separating space when
            // either one is missing.
            String servant = ((c.getString(7) == null ? "" : c.getString(7)) + " "
                    + (c.getString(8) == null ? "" : c.getString(8))).trim();
            box.setText(DateFormatter.formatDate(this, date) + "  " + DateFormatter.formatTime(this, c.getInt(4), c.getInt(5))
                    + "  " + servant + ": " + (c.getString(6) == null ? "" : c.getString(6)));
            list.addView(box);
        }
        c.close();
    }

    private void write() {
        ArrayList<Long> ids = new ArrayList<Long>();
        LinearLayout list = (LinearLayout) findViewById(R.id.rpt_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ReservationCheckBox box = (ReservationCheckBox) list.getChildAt(i);
            if (box.isChecked())
                ids.add(box.getReservationId());
        }
        // With nothing checked, no file is written and the screen stays open.
        if (ids.isEmpty())
            return;
        // Locale.US keeps the digits ASCII. The name is the resource prefix, then first and last
        // as eight-digit yyyymmdd, then .html.
        String fileName = getString(R.string.layout_pick_intervals) + "-"
                + String.format(Locale.US, "%tY%tm%td", first, first, first) + "-"
                + String.format(Locale.US, "%tY%tm%td", last, last, last) + ".html";
        // Only a successful write ends the screen with RESULT_OK; on false it stays open for
        // another try.
        if (ReservationLauncher.writeReport(this, db, ids,
                SettingsManager.getSettingValue(this, getString(R.string.key_your_name)), rangeText(), fileName)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the screen as it was. Access is checked again after saving,
        // so write runs only with a usable folder.
        if (requestCode == StorageAccess.REQUEST_FOLDER && resultCode == RESULT_OK) {
            StorageAccess folder = new StorageAccess();
            folder.saveFolder(this, data);
            if (folder.hasAccess(this))
                write();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
}
