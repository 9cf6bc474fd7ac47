/*
 * Edits one to-do task: its title, its own date and time, and an optional link to a reservation
 * picked in a spinner. onCreate loads an existing task when EXTRA_TASK_ID is given, fills the
 * spinner and shows the time. The date and time pickers report back through onActivityResult,
 * which changes the shared Calendar time. save maps the spinner position back to a reservation id
 * and inserts or updates the task; a linked task stores the reservation's time instead of the
 * picked one.
 */
package gmin.app.reservations.hr2.free.tdl;

import app.db.AppDatabaseHelper;
import app.db.PersonRecord;
import app.db.ThemeUtils;
import common.EventStore;
import common.ReservationRepository;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.TimePickerDlgAct;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import tasklist.TaskListAdapter;

/**
 * Creates a to-do task (title, date and time, optionally linked to a nearby reservation), or edits
 * the one given by EXTRA_TASK_ID. A linked task takes its time from the reservation. Saving
 * returns RESULT_OK.
 */
public class CreateTaskActivity extends ComponentActivity {

    /**
     * When this extra is absent or -1, the screen creates a new task.
     */
    public static final String EXTRA_TASK_ID = "tid";

    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_DATE = 23051, REQUEST_TIME = 23052;

    private AppDatabaseHelper database;
    private long taskId = -1;
    /**
     * The picked date and time; it is saved only when the task has no link.
     */
    private final Calendar time = Calendar.getInstance();
    // spinner position i > 0 links reservationIds[i - 1]
    private final ArrayList<Long> reservationIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_create_task);
        ThemeUtils.setupToolbar(this, R.id.toolbar);

        database = new AppDatabaseHelper(getApplicationContext());
        taskId = getIntent().getLongExtra(EXTRA_TASK_ID, -1);

        // Seconds and milliseconds are cleared so a new task starts on a whole minute; a loaded
        // task replaces the value.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        long linkedId = -1;
        // If EventStore.get finds nothing, the fields stay empty, while taskId keeps the given id,
        // so save updates rather than inserts.
        ContentValues task = taskId == -1 ? null : EventStore.get(taskId, this, database);
        if (task != null) {
            ((EditText) findViewById(R.id.task_title_edt)).setText(task.getAsString(getString(R.string.task_col_title)));
            time.setTimeInMillis(TaskListAdapter.taskTime(task, this, database));
            // A stored -1 means no link and selects the "no link" entry in fillReservations.
            linkedId = task.getAsLong(getString(R.string.task_col_rsv_id));
        }
        fillReservations(linkedId);
        showTime();

        findViewById(R.id.task_date_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CreateTaskActivity.this, DatePickerAct.class);
                intent.putExtra("svi", R.id.task_date_txt);
                intent.putExtra("y", time.get(Calendar.YEAR));
                intent.putExtra("m", time.get(Calendar.MONTH));
                intent.putExtra("d", time.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, REQUEST_DATE);
            }
        });
        findViewById(R.id.task_time_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CreateTaskActivity.this, TimePickerDlgAct.class);
                intent.putExtra("svi", R.id.task_time_txt);
                intent.putExtra("h", time.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", time.get(Calendar.MINUTE));
                startActivityForResult(intent, REQUEST_TIME);
            }
        });
        findViewById(R.id.task_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        findViewById(R.id.task_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Offers "no link" and the reservations of the synced range (plus the task's own link). */
    private void fillReservations(long linkedId) {
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(getString(R.string.tdl_no_link));
        long now = System.currentTimeMillis();
        // Only reservations within a fixed span before and after the current time are offered,
        // with the bounds given in milliseconds.
        ArrayList<PersonRecord> reservations = ReservationRepository.getInRange(this, database, now - 2851200000L, now + 2851200000L);
        int selected = 0;
        for (PersonRecord reservation : reservations) {
            // labels.size() before the add is the position this label is about to get, one more
            // than its index in reservationIds.
            if (reservation.getId() == linkedId) selected = labels.size();
            reservationIds.add(reservation.getId());
            labels.add(reservationLabel(reservation.getId()));
        }
        // A linked reservation outside the span is appended at the end, so the task keeps its
        // link. If that reservation no longer exists, the spinner starts at "no link" and saving
        // drops the link.
        if (linkedId != -1 && selected == 0 && ReservationRepository.getReservation(linkedId, this, database) != null) {
            selected = labels.size();
            reservationIds.add(linkedId);
            labels.add(reservationLabel(linkedId));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.task_rsv_spn);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
    }

    private String reservationLabel(long reservationId) {
        String name = ReservationRepository.getReservation(reservationId, this, database)
                .getAsString(getString(R.string.appointment_name));
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(ToDoTasksActivity.getTaskTimeMillis(reservationId, this, database))
                + (name == null ? "" : "  " + name);
    }

    private void showTime() {
        ((TextView) findViewById(R.id.task_date_txt)).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(time.getTime()));
        ((TextView) findViewById(R.id.task_time_txt)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time.getTime()));
    }

    private void save() {
        int position = ((Spinner) findViewById(R.id.task_rsv_spn)).getSelectedItemPosition();
        // Position 0 is "no link"; position 2, for example, maps to reservationIds[1].
        long reservationId = position > 0 ? reservationIds.get(position - 1) : -1;

        ContentValues values = new ContentValues();
        // The title is trimmed and may be empty; nothing blocks saving it.
        values.put(getString(R.string.task_col_title), ((EditText) findViewById(R.id.task_title_edt)).getText().toString().trim());
        values.put(getString(R.string.task_col_rsv_id), reservationId);
        // a linked task follows its reservation's time
        values.put(getString(R.string.task_col_own_time), reservationId == -1 ? 0 : -1);
        // For a linked task the picked date and time are ignored, and the reservation's time is
        // copied in at save time.
        values.put(getString(R.string.task_col_time), reservationId == -1 ? time.getTimeInMillis()
                : ToDoTasksActivity.getTaskTimeMillis(reservationId, this, database));
        if (taskId == -1) {
            // Only a new task gets done = 0; an update keeps its done state.
            values.put(getString(R.string.task_col_done), 0);
            EventStore.insert(values, this, database);
        } else {
            EventStore.update(taskId, values, this, database);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // Both pickers return an extra "m": the month for the date picker and the minute for the
        // time picker, told apart by requestCode. A -1 year or hour means no value.
        if (requestCode == REQUEST_DATE && data.getIntExtra("y", -1) != -1) {
            // Only year, month and day change, so the picked hour and minute remain.
            time.set(data.getIntExtra("y", -1), data.getIntExtra("m", 0), data.getIntExtra("d", 1));
        } else if (requestCode == REQUEST_TIME && data.getIntExtra("h", -1) != -1) {
            time.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", 0));
            time.set(Calendar.MINUTE, data.getIntExtra("m", 0));
        }
        showTime();
    }

    @Override
    protected void onDestroy() {
        // The helper opened in onCreate is closed before super.onDestroy.
        database.close();
        super.onDestroy();
    }
}
