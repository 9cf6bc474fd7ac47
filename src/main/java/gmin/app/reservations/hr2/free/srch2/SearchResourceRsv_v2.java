/*
 * Shows the reservations of one servant as tappable rows and returns the tapped one's date and
 * start time to the caller. onCreate picks the first servant by first and last name, ignoring
 * case. showReservations rebuilds the header button and the list for the current servantId, and
 * the selector callback changes servantId and rebuilds. Each row captures its own values in final
 * locals, so its click handler needs no lookup.
 */
package gmin.app.reservations.hr2.free.srch2;

import app.db.AppDatabaseHelper;
import app.db.ColorMap;
import app.db.DateFormatter;
import app.db.ServantSelector;
import app.db.ThemeUtils;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The reservations of one servant (resource), in date order; the servant is picked with the button
 * at the top (the first one by name at the start). A tapped reservation returns RESULT_OK with its
 * date (y, m 0-based, d) and start time (to_time), as the main screen reads them.
 */
public class SearchResourceRsv_v2 extends Activity {

    private AppDatabaseHelper db;
    /**
     * Stays -1 when there are no servant rows, and the list is then built for that id.
     */
    private long servantId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.search_resource_rsv);
        db = new AppDatabaseHelper(getApplicationContext());

        // The name order with limit "1" returns only the alphabetically first servant, compared
        // case-insensitively.
        Cursor c = db.getReadableDatabase().query(getString(R.string.tbl_groups), new String[]{"_id"}, null, null, null,
                null, getString(R.string.key_servant_firstname) + " COLLATE NOCASE, "
                        + getString(R.string.key_servant_lastname) + " COLLATE NOCASE", "1");
        if (c.moveToFirst())
            servantId = c.getLong(0);
        c.close();
        showReservations();

        findViewById(R.id.rsrc_servant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServantSelector.show(SearchResourceRsv_v2.this, v, db, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // A null obj means no servant was chosen, so the current list stays.
                        // Returning true marks the message as handled.
                        if (msg.obj != null) {
                            servantId = (Long) msg.obj;
                            showReservations();
                        }
                        return true;
                    }
                });
            }
        });
        findViewById(R.id.rsrc_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showReservations() {
        Button servant = (Button) findViewById(R.id.rsrc_servant);
        // With no servant record, s is null: the button keeps its text and background, and
        // colorRes stays 0, so the swatches get no colour.
        ContentValues s = ColorMap.getPeriod(servantId, this, db);
        int colorRes = 0;
        if (s != null) {
            servant.setText((s.getAsString(getString(R.string.key_servant_firstname)) + " "
                    + s.getAsString(getString(R.string.key_servant_lastname))).trim());
            // colorRes is kept for the swatches below, so every row shows the servant's colour.
            colorRes = ColorMap.getColor(this, s.getAsInteger(getString(R.string.key_color)));
            servant.setBackgroundResource(colorRes);
        }

        LinearLayout list = (LinearLayout) findViewById(R.id.rsrc_list);
        list.removeAllViews();
        String year = getString(R.string.db_trans_fn_year), month = getString(R.string.db_trans_fn_month),
                day = getString(R.string.db_trans_fn_date), hour = getString(R.string.db_trans_fn_stime),
                minute = getString(R.string.db_trans_fn_stimemin);
        // Reservations with the ordered status are left out. Ordering by the numeric year, month,
        // day, hour and minute columns gives chronological rows.
        Cursor c = db.getReadableDatabase().query(getString(R.string.db_trans_table_name),
                new String[]{year, month, day, hour, minute, getString(R.string.db_trans_fn_namesurname)},
                getString(R.string.db_trans_fn_colorid) + " = ? AND " + getString(R.string.db_trans_fn_statusid) + " <> ?",
                new String[]{"" + servantId, "" + getResources().getInteger(R.integer.appointment_status_ordered)},
                null, null, year + "," + month + "," + day + "," + hour + "," + minute);
        int pad = getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding);
        while (c.moveToNext()) {
            // Final copies let each row's click handler return its own date; m is the stored
            // 0-based month, passed on unchanged.
            final int y = c.getInt(0), m = c.getInt(1), d = c.getInt(2);
            final String time = DateFormatter.formatTime(this, c.getInt(3), c.getInt(4));
            Calendar date = Calendar.getInstance();
            date.set(y, m, d);

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            View swatch = new View(this);
            if (colorRes != 0)
                swatch.setBackgroundResource(colorRes);
            row.addView(swatch, new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.color_sample_width),
                    getResources().getDimensionPixelSize(R.dimen.color_sample_height)));
            TextView text = new TextView(this);
            text.setPadding(pad, 0, 0, 0);
            text.setText(DateFormatter.formatDate(this, date) + "  " + time + "  "
                    + (c.getString(5) == null ? "" : c.getString(5)));
            row.addView(text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // to_time is the formatted start time string, not hour and minute numbers.
                    setResult(RESULT_OK, new Intent().putExtra("y", y).putExtra("m", m).putExtra("d", d)
                            .putExtra("to_time", time));
                    finish();
                }
            });
            list.addView(row);
        }
        c.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
}
