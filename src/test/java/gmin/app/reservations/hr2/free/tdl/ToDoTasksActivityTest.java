package gmin.app.reservations.hr2.free.tdl;

import static gmin.app.reservations.hr2.free.tdl.TasksTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.timeline_rsv.ActTimeLineRsv;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ToDoTasksActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ToDoTasksActivity.skipReload = false;
        // the list loads in an AsyncTask: run it at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void nearbyAppointmentIsALinkedTaskThatFollowsItsMoves() {
        Calendar at = daysFromNow(1, 10, 0);
        long reservation = addAppointment(at, "Haircut");
        addTask("Far away", daysFromNow(20, 9, 0), 0);
        setView(3, 3, 1);   // all kinds, ±7 days, completed too
        ToDoTasksActivity a = start().get();

        assertEquals(Arrays.asList("Haircut"), titles(a));
        assertEquals(at.getTimeInMillis() / 60000, linkedTask(reservation)[0]);

        rows(a).get(0).findViewById(R.id.task_completed).performClick();
        assertEquals(1, linkedTask(reservation)[1]);

        Calendar moved = daysFromNow(3, 11, 30);
        moveAppointment(reservation, moved);
        a.findViewById(R.id.refreshBut).performClick();
        idle();
        assertEquals(moved.getTimeInMillis() / 60000, linkedTask(reservation)[0]);
        assertEquals(0, linkedTask(reservation)[1]);
        assertEquals(Arrays.asList("Haircut"), titles(a));
    }

    @Test
    public void createdTaskIsListedAndTheCompletedFilterHidesIt() {
        ActivityController<ToDoTasksActivity> controller = start();
        ToDoTasksActivity a = controller.get();
        a.findViewById(R.id.addBut).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(23042, create.requestCode);

        CreateTaskActivity c = Robolectric.buildActivity(CreateTaskActivity.class, create.intent).setup().get();
        ((EditText) c.findViewById(R.id.task_title_edt)).setText("Buy paper");
        c.findViewById(R.id.task_save_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());

        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Buy paper"), titles(a));

        rows(a).get(0).findViewById(R.id.task_completed).performClick();
        menu(a, R.id.displayMenuButton, R.id.typeUncompleted);
        assertEquals(Collections.emptyList(), titles(a));
        menu(a, R.id.displayMenuButton, R.id.typeCompleted);
        assertEquals(Arrays.asList("Buy paper"), titles(a));

        // a tapped task opens for editing
        rows(a).get(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(23047, edit.requestCode);
        c = Robolectric.buildActivity(CreateTaskActivity.class, edit.intent).setup().get();
        ((EditText) c.findViewById(R.id.task_title_edt)).setText("Buy ink");
        c.findViewById(R.id.task_save_btn).performClick();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Buy ink"), titles(a));
    }

    @Test
    public void periodAndFilterChoicesChangeTheListAndAreRemembered() {
        addTask("Today", daysFromNow(0, 12, 0), 0);
        addTask("In five days", daysFromNow(5, 12, 0), 0);
        addTask("In two months", daysFromNow(60, 12, 0), 0);
        addAppointment(daysFromNow(2, 9, 0), "Massage");
        ToDoTasksActivity a = start().get();
        assertEquals(4, titles(a).size());

        menu(a, R.id.typePeriod, R.id.period_day);
        assertEquals(Arrays.asList("Today"), titles(a));
        menu(a, R.id.typePeriod, R.id.period_month);
        assertEquals(Arrays.asList("Today", "Massage", "In five days"), titles(a));
        menu(a, R.id.typeFilter, R.id.typeDate);
        assertEquals(Arrays.asList("Today", "In five days"), titles(a));

        ToDoTasksActivity again = start().get();
        assertEquals(Arrays.asList("Today", "In five days"), titles(again));
        assertEquals(2, a.getSharedPreferences("tdp", 0).getInt("vm", -1));
        assertEquals(3, a.getSharedPreferences("tdp", 0).getInt("lm", -1));
    }

    @Test
    public void exportWritesTheShownTasksIntoTheChosenFolderAndTheTimelineShowsThem() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "tasks.test.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TasksTestSupport.FolderProvider.class).create(info);
        TasksTestSupport.FolderProvider.dir = folder.newFolder();
        Uri tree = DocumentsContract.buildTreeDocumentUri(info.authority, "root");

        addTask("Call Anna", daysFromNow(1, 9, 0), 0);
        addTask("Done already", daysFromNow(1, 10, 0), 1);
        setView(3, 5, 0);   // completed tasks hidden
        ToDoTasksActivity a = start().get();

        menu(a, R.id.addEventToCal);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(17032, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));

        File[] files = TasksTestSupport.FolderProvider.dir.listFiles();
        assertEquals(1, files.length);
        String ics = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(ics.startsWith("BEGIN:VCALENDAR"));
        assertTrue(ics.contains("SUMMARY:Call Anna"));
        assertFalse(ics.contains("Done already"));

        menu(a, R.id.dispInSYSCal);
        ShadowActivity.IntentForResult timeline = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActTimeLineRsv.class.getName(), timeline.intent.getComponent().getClassName());
        assertEquals(23037, timeline.requestCode);
        ActTimeLineRsv t = Robolectric.buildActivity(ActTimeLineRsv.class, timeline.intent).setup().get();
        LinearLayout list = (LinearLayout) t.findViewById(R.id.tl_rsv_list);
        assertEquals(3, list.getChildCount());   // the day, then its two tasks in time order
        assertEquals("Call Anna", ((TextView) list.getChildAt(1).findViewById(R.id.tl_rsv_title)).getText().toString());
    }
}
