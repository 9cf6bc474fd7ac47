/*
 * Adapter for the to-do list. Position 0 is a header showing the period label, and each later
 * position p shows items[p-1]. Binding reads the task's row again through EventStore, with title
 * and time from taskTitle and taskTime. Ticking the done box writes to the store at once. When
 * completed tasks are hidden, the tick also removes the item from the shared list. A tap on a row
 * opens CreateTaskActivity for result.
 */
package tasklist;

import app.db.AppDatabaseHelper;
import common.EventStore;
import common.ReservationRepository;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The to-do list: a first row naming the shown period and filter, then one row per task with its
 * title, time and completed toggle. Tapping a task opens it in CreateTaskActivity (request 23047).
 */
public class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ToDoTasksActivity activity;
    private final AppDatabaseHelper database;
    /**
     * The caller's list itself, not a copy. Removals made here change the caller's list too.
     */
    private final ArrayList<TaskItem> items;
    /**
     * 0 means completed tasks are hidden, so ticking one removes it from the list.
     */
    private final int includeCompleted;
    private final String periodLabel;

    public TaskListAdapter(ToDoTasksActivity activity, AppDatabaseHelper database, ArrayList<TaskItem> items,
                           int taskFilter, int rangeMode, int includeCompleted) {
        this.activity = activity;
        this.database = database;
        this.items = items;
        this.includeCompleted = includeCompleted;
        // Built once here, so the header keeps this label until a new adapter is made.
        this.periodLabel = ToDoTasksActivity.buildPeriodLabel(taskFilter, rangeMode, includeCompleted, activity);
    }

    /** The task's time: the linked reservation's when the task follows it, else its own. */
    public static long taskTime(ContentValues task, Activity activity, AppDatabaseHelper database) {
        // -1 in the reservation or own-time column means none. The reservation's time is used only
        // when a reservation is linked and the task has no own time. For example, reservation 7
        // with own time -1 shows reservation 7's time; any other case shows the task's own time
        // column.
        long reservationId = task.getAsLong(activity.getString(R.string.task_col_rsv_id));
        if (reservationId != -1 && task.getAsLong(activity.getString(R.string.task_col_own_time)) == -1)
            return ToDoTasksActivity.getTaskTimeMillis(reservationId, activity, database);
        return task.getAsLong(activity.getString(R.string.task_col_time));
    }

    /** The task's own title, else the linked reservation's name, else a general word. */
    public static String taskTitle(ContentValues task, Activity activity, AppDatabaseHelper database) {
        String title = task.getAsString(activity.getString(R.string.task_col_title));
        // A title of only spaces counts as missing and falls through to the reservation's name.
        if (title != null && !title.trim().isEmpty()) return title;
        ContentValues reservation = ReservationRepository.getReservation(
                task.getAsLong(activity.getString(R.string.task_col_rsv_id)), activity, database);
        if (reservation != null) {
            String name = reservation.getAsString(activity.getString(R.string.appointment_name));
            if (name != null && !name.trim().isEmpty()) return name;
        }
        return activity.getString(R.string.tdl_reservation);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header row at position 0, type 1 any task row. onCreateViewHolder picks
        // the layout by this value.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One more than the items, for the header row.
        return items.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(viewType == 0 ? R.layout.row_task_header : R.layout.row_task,
                parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        if (position == 0) {
            ((TextView) row.findViewById(R.id.task_period_label)).setText(periodLabel);
            return;
        }
        // Shifted by one because of the header.
        final TaskItem item = items.get(position - 1);
        // The task is read from the store at every bind, so edits made elsewhere show on the next
        // bind. A task that cannot be read leaves the row unchanged.
        ContentValues task = EventStore.get(item.id, activity, database);
        if (task == null) return;

        final TextView title = row.findViewById(R.id.task_title);
        title.setText(taskTitle(task, activity, database));
        long time = taskTime(task, activity, database);
        ((TextView) row.findViewById(R.id.task_time)).setText(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time)));

        CheckBox completed = row.findViewById(R.id.task_completed);
        // The listener is cleared before setChecked. Otherwise setting the box for a recycled row
        // would fire the previous task's listener and write this value to that task.
        completed.setOnCheckedChangeListener(null);
        completed.setChecked(task.getAsInteger(activity.getString(R.string.task_col_done)) != 0);
        strike(title, completed.isChecked());
        completed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                ContentValues values = new ContentValues();
                values.put(activity.getString(R.string.task_col_done), checked ? 1 : 0);
                EventStore.update(item.id, values, activity, database);
                strike(title, checked);
                // a task just completed leaves a list that hides completed tasks
                if (checked && includeCompleted == 0) {
                    int at = items.indexOf(item);
                    items.remove(at);
                    notifyItemRemoved(at + 1);
                }
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CreateTaskActivity.class);
                intent.putExtra(CreateTaskActivity.EXTRA_TASK_ID, item.id);
                activity.startActivityForResult(intent, 23047);
            }
        });
    }

    private static void strike(TextView view, boolean on) {
        // Only the strike-through bit is set or cleared, and the other paint flags are kept.
        if (on) view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
