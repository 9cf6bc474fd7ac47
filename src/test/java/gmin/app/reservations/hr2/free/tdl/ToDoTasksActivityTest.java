/*
 * Robolectric tests that drive the to-do list screen end to end. Each test seeds the app database
 * with tasks and appointments, may fix the view settings in the "tdp" shared preferences with
 * setView before start(), then reads the list back through rows() and titles(). setUp runs the
 * list's AsyncTask on the calling thread, so rows exist as soon as start() has idled. Child
 * screens are opened from the intents the activity started, and their results are fed back with
 * receiveResult, pause and resume before the list is read again.
 */
package gmin.app.reservations.hr2.free.tdl;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.AppDatabaseHelper;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.timeline_rsv.ActTimeLineRsv;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ToDoTasksActivityTest {

    /**
     * A fresh folder for each test, which JUnit deletes afterwards, receives the exported calendar
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rewrites the date and time columns of one appointment row in place, so the next refresh sees
     * a moved reservation. MONTH goes in zero-based, as Calendar gives it; March, for example, is
     * stored as 2.
     */
    private static void moveAppointment(long id, Calendar at) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.appointment_year), at.get(Calendar.YEAR));
        v.put(s(R.string.appointment_month), at.get(Calendar.MONTH));
        v.put(s(R.string.appointment_day), at.get(Calendar.DAY_OF_MONTH));
        v.put(s(R.string.appointment_hour), at.get(Calendar.HOUR_OF_DAY));
        v.put(s(R.string.appointment_minute), at.get(Calendar.MINUTE));
        AppDatabaseHelper h = new AppDatabaseHelper(context());
        h.getWritableDatabase().update(s(R.string.tbl_appointments), v, s(R.string.col_row_id) + " = ?", new String[]{"" + id});
        h.close();
    }

    private static long addTask(String title, Calendar at, int completed) {
        return insert(R.string.tbl_tasks, R.string.task_col_title, title, R.string.task_col_time, at.getTimeInMillis(),
                R.string.task_col_done, completed);
    }

    /** {time in minutes, completed} of the task linked to the reservation. */
    private static long[] linkedTask(long reservationId) {
        ContentValues task = row(R.string.tbl_tasks, s(R.string.task_col_rsv_id), reservationId);
        // Time comes back in whole minutes, so a stored 10:00:30 and an expected 10:00:00 compare
        // equal. Index 1 is the done flag.
        return new long[]{task.getAsLong(s(R.string.task_col_time)) / 60000, task.getAsLong(s(R.string.task_col_done))};
    }

    private static void setView(int taskFilter, int rangeMode, int includeCompleted) {
        // commit() writes at once, so the settings are in place before start() builds the
        // activity.
        context().getSharedPreferences("tdp", 0).edit()
                .putInt("vm", taskFilter).putInt("lm", rangeMode).putInt("vc", includeCompleted).commit();
    }

    private static ActivityController<ToDoTasksActivity> start() {
        // setup() takes the activity through create, start, resume and visible. idle() then runs
        // the work queued meanwhile, so the list is filled before any test looks at it.
        ActivityController<ToDoTasksActivity> c = Robolectric.buildActivity(ToDoTasksActivity.class).setup();
        idle();
        return c;
    }

    /** The list's task rows (after the period row), laid out. */
    private static ArrayList<View> rows(ToDoTasksActivity a) {
        RecyclerView list = laidOut(a, R.id.recyclerview);
        ArrayList<View> rows = new ArrayList<View>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static ArrayList<String> titles(ToDoTasksActivity a) {
        ArrayList<String> titles = new ArrayList<String>();
        for (View row : rows(a)) titles.add(((TextView) row.findViewById(R.id.task_title)).getText().toString());
        return titles;
    }

    /** Opens the header menu and clicks the given entries, each in the popup the previous one opened. */
    private static void menu(ToDoTasksActivity a, int... ids) {
        a.findViewById(R.id.headerMenuBut).performClick();
        for (int id : ids)
            click(popup(id));
    }

    @Before
    public void setUp() {
        // The flag is static, so it outlives each activity and each test in the same JVM.
        // Resetting it here keeps one test's value out of the next.
        ToDoTasksActivity.skipReload = false;
        // the list loads in an AsyncTask: run it at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void nearbyAppointmentIsALinkedTaskThatFollowsItsMoves() {
        // The appointment lies one day ahead, inside the ±7 days of setView(3, 3, 1). The task 20
        // days out lies outside that range, so only the appointment's name shows.
        Calendar at = daysFromNow(1, 10, 0);
        long reservation = appointment(at, 10, R.string.appointment_name, "Haircut");
        addTask("Far away", daysFromNow(20, 9, 0), 0);
        setView(3, 3, 1);   // all kinds, ±7 days, completed too
        ToDoTasksActivity a = start().get();

        assertEquals(Arrays.asList("Haircut"), titles(a));
        assertEquals(at.getTimeInMillis() / 60000, linkedTask(reservation)[0]);

        // Clicking the row's task_completed view sets the done flag on the linked task itself.
        rows(a).get(0).findViewById(R.id.task_completed).performClick();
        assertEquals(1, linkedTask(reservation)[1]);

        Calendar moved = daysFromNow(3, 11, 30);
        // After the appointment moves to three days ahead at 11:30 and the list is refreshed, the
        // task must follow: it takes the new time, its done flag goes back to 0, and it is still
        // one row rather than a second task.
        moveAppointment(reservation, moved);
        click(a, R.id.refreshBut);
        assertEquals(moved.getTimeInMillis() / 60000, linkedTask(reservation)[0]);
        assertEquals(0, linkedTask(reservation)[1]);
        assertEquals(Arrays.asList("Haircut"), titles(a));
    }

    @Test
    public void createdTaskIsListedAndTheCompletedFilterHidesIt() {
        // A new task goes out through CreateTaskActivity under request code 23042. Robolectric
        // only records the started intent, so the test opens that screen from the intent itself.
        ActivityController<ToDoTasksActivity> controller = start();
        ToDoTasksActivity a = controller.get();
        a.findViewById(R.id.addBut).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(23042, create.requestCode);

        CreateTaskActivity c = open(CreateTaskActivity.class, create.intent);
        ((EditText) c.findViewById(R.id.task_title_edt)).setText("Buy paper");
        c.findViewById(R.id.task_save_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());

        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, null);
        // After the result, pause() and resume() run as they would on a real return, and idle()
        // lets queued work finish before the titles are read.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Buy paper"), titles(a));

        rows(a).get(0).findViewById(R.id.task_completed).performClick();
        // Once the task is done, typeUncompleted hides it and typeCompleted brings it back. Each
        // is picked through the display submenu.
        menu(a, R.id.displayMenuButton, R.id.typeUncompleted);
        assertEquals(Collections.emptyList(), titles(a));
        menu(a, R.id.displayMenuButton, R.id.typeCompleted);
        assertEquals(Arrays.asList("Buy paper"), titles(a));

        // a tapped task opens for editing
        rows(a).get(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        // Editing uses its own request code, 23047, apart from the 23042 used for creation. Saving
        // under it renames the row rather than adding one.
        assertEquals(23047, edit.requestCode);
        c = open(CreateTaskActivity.class, edit.intent);
        ((EditText) c.findViewById(R.id.task_title_edt)).setText("Buy ink");
        c.findViewById(R.id.task_save_btn).performClick();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Buy ink"), titles(a));
    }

    @Test
    public void periodAndFilterChoicesChangeTheListAndAreRemembered() {
        // Tasks for today, in five days and in two months, plus an appointment in two days. With
        // no saved settings, all four are listed.
        addTask("Today", daysFromNow(0, 12, 0), 0);
        addTask("In five days", daysFromNow(5, 12, 0), 0);
        addTask("In two months", daysFromNow(60, 12, 0), 0);
        appointment(daysFromNow(2, 9, 0), 9, R.string.appointment_name, "Massage");
        ToDoTasksActivity a = start().get();
        assertEquals(4, titles(a).size());

        // period_day keeps only today's task. period_month adds the appointment and the five-day
        // task in time order, but still leaves out the task sixty days away.
        menu(a, R.id.typePeriod, R.id.period_day);
        assertEquals(Arrays.asList("Today"), titles(a));
        menu(a, R.id.typePeriod, R.id.period_month);
        assertEquals(Arrays.asList("Today", "Massage", "In five days"), titles(a));
        // typeDate drops the appointment and keeps the tasks.
        menu(a, R.id.typeFilter, R.id.typeDate);
        assertEquals(Arrays.asList("Today", "In five days"), titles(a));

        // A second activity, started with no setView, shows the same list, and the choices are
        // stored in "tdp" as vm 2 and lm 3.
        ToDoTasksActivity again = start().get();
        assertEquals(Arrays.asList("Today", "In five days"), titles(again));
        assertEquals(2, a.getSharedPreferences("tdp", 0).getInt("vm", -1));
        assertEquals(3, a.getSharedPreferences("tdp", 0).getInt("lm", -1));
    }

    @Test
    public void exportWritesTheShownTasksIntoTheChosenFolderAndTheTimelineShowsThem() throws Exception {
        // Two tasks tomorrow, one of them done. setView(3, 5, 0) hides the done one from the list,
        // and so from the export.
        addTask("Call Anna", daysFromNow(1, 9, 0), 0);
        addTask("Done already", daysFromNow(1, 10, 0), 1);
        setView(3, 5, 0);   // completed tasks hidden
        ToDoTasksActivity a = start().get();

        menu(a, R.id.addEventToCal);
        // The folder request is answered with the temporary folder, and the text of the written
        // file must hold only the shown task.
        String ics = pickFolder(a, folder.newFolder());
        assertTrue(ics.startsWith("BEGIN:VCALENDAR"));
        assertTrue(ics.contains("SUMMARY:Call Anna"));
        assertFalse(ics.contains("Done already"));

        menu(a, R.id.dispInSYSCal);
        // The timeline opens under request code 23037 and, unlike the export, lists both of the
        // day's tasks: a day row first, then the 9:00 task before the 10:00 one.
        ShadowActivity.IntentForResult timeline = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActTimeLineRsv.class.getName(), timeline.intent.getComponent().getClassName());
        assertEquals(23037, timeline.requestCode);
        ActTimeLineRsv t = open(ActTimeLineRsv.class, timeline.intent);
        LinearLayout list = (LinearLayout) t.findViewById(R.id.tl_rsv_list);
        assertEquals(3, list.getChildCount());   // the day, then its two tasks in time order
        assertEquals("Call Anna", ((TextView) list.getChildAt(1).findViewById(R.id.tl_rsv_title)).getText().toString());
    }
}
