/*
 * Builds a read-only list of to-do tasks ordered by their effective time, with a full-date heading
 * wherever the day changes. showTimeline filters the tasks by link and pairs each kept task's time
 * with its index in the fetched list. It then sorts the pairs and inflates a heading or a row for
 * each one. Tasks whose time comes back as -1 are left out.
 */
package gmin.app.reservations.hr2.free.timeline_rsv;

import app.db.AppDatabaseHelper;
import app.db.PersonRecord;
import app.db.ThemeUtils;
import common.EventStore;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr2.free.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import tasklist.TaskListAdapter;

/**
 * The to-do tasks as a timeline: in time order, under a heading for each day. Extra "md" is the
 * to-do list's task filter (1: linked to a reservation, 2: not linked, 3: all).
 */
public class ActTimeLineRsv extends ComponentActivity {

    private AppDatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline_rsv);
        ThemeUtils.setupToolbar(this, R.id.toolbar);
        database = new AppDatabaseHelper(getApplicationContext());

        findViewById(R.id.tl_rsv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns RESULT_OK, not RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        showTimeline(getIntent().getIntExtra("md", 3));
    }

    private void showTimeline(int taskFilter) {
        final ArrayList<long[]> entries = new ArrayList<long[]>();   // {time, index in tasks}
        ArrayList<PersonRecord> tasks = EventStore.getAll(this, database);
        for (int i = 0; i < tasks.size(); i++) {
            long reservationId = tasks.get(i).getValues().getAsLong(getString(R.string.task_col_rsv_id));
            // Filter 1 skips unlinked tasks (reservation id -1), 2 skips linked ones, and any
            // other value keeps all.
            if ((taskFilter == 1 && reservationId == -1) || (taskFilter == 2 && reservationId != -1)) continue;
            long time = TaskListAdapter.taskTime(tasks.get(i).getValues(), this, database);
            if (time != -1) entries.add(new long[]{time, i});
        }
        // Collections.sort is stable, so tasks with equal times keep their order from
        // EventStore.getAll.
        Collections.sort(entries, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(a[0], b[0]);
            }
        });

        LinearLayout list = (LinearLayout) findViewById(R.id.tl_rsv_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        // day is reused for every entry, and previous holds the day of the last heading; null
        // forces a heading before the first entry.
        Calendar day = Calendar.getInstance(), previous = null;
        for (long[] entry : entries) {
            ContentValues task = tasks.get((int) entry[1]).getValues();
            day.setTimeInMillis(entry[0]);
            // Comparing both year and day of year makes the same day of year in another year still
            // get its own heading.
            if (previous == null || previous.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                    || previous.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) {
                TextView heading = (TextView) inflater.inflate(R.layout.row_timeline_rsv_day, list, false);
                heading.setText(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()));
                list.addView(heading);
                // The clone is needed because day changes on every pass; sharing it would make
                // previous always equal, so only one heading would appear.
                previous = (Calendar) day.clone();
            }
            View row = inflater.inflate(R.layout.row_timeline_rsv, list, false);
            ((TextView) row.findViewById(R.id.tl_rsv_time)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(day.getTime()));
            TextView title = (TextView) row.findViewById(R.id.tl_rsv_title);
            title.setText(TaskListAdapter.taskTitle(task, this, database));
            // Done tasks, with a non-zero done column, are shown struck through.
            if (task.getAsInteger(getString(R.string.task_col_done)) != 0)
                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            list.addView(row);
        }
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }
}
