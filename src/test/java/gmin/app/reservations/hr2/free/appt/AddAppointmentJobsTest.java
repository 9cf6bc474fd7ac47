/*
 * Robolectric tests that drive the add/edit appointment screen end to end. Each test seeds
 * servants, customers and services, opens the screen with or without an appointment_db_id, answers
 * the child screens it starts with ready-made results, and checks the stored row and the scheduled
 * reminder. The answer helper stands in for every child screen: it checks which class was started
 * and feeds back a RESULT_OK intent. Reminders are found among the shadow AlarmManager's alarms by
 * the appointment id in their saved intent. Saving is delayed, so save advances the main looper
 * before rows are read.
 */
package gmin.app.reservations.hr2.free.appt;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import alarm.AlarmScheduler;
import app.db.AppDatabaseHelper;
import app.db.DateFormatter;
import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.AddAppointmentActivity;
import gmin.app.reservations.hr2.free.CustomersActivity;
import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.ServiceSelectAct;
import gmin.app.reservations.hr2.free.TimePickerDlgAct;
import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

/** The six jobs of the add/edit appointment screen and its reminders, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class AddAppointmentJobsTest {

    private final Context ctx = context();
    /**
     * Ids of the rows seeded in setUp, fresh for each test.
     */
    private long servant, ann, bob, cut, dye;
    /**
     * The appointment day shared by every test; startMs rebuilds the same day at a given hour and
     * minute, so reminder times can be compared in milliseconds.
     */
    private final Calendar day = daysFromNow(10, 0, 0);

    @Before
    public void setUp() {
        // Exact alarms are allowed by default so that saving schedules reminders; the
        // declined-alarm test turns this off again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        servant = servant("Eva", "Stone", 2);
        ann = customer("Ann", "Lee", "0911234567", "ann@mail.test", servant);
        bob = customer("Bob", "Ray", "0917654321", "bob@mail.test", servant);
        // Two services, 30 and 60 minutes long, so the service code strings below refer to real
        // rows.
        cut = insert(R.string.tbl_services, R.string.service_name, "Cut", R.string.service_duration, 30, R.string.service_price, 20);
        dye = insert(R.string.tbl_services, R.string.service_name, "Dye", R.string.service_duration, 60, R.string.service_price, 45);
    }

    /** A stored appointment of the servant on the test day, 10:00 to 11:00, with its reminder set. */
    private long storedAppointment(String customers) {
        // Starts at 10:00 on the test day; the service code uses the same id:1:-1 form that the
        // service picker returns further down.
        long id = appointment(day, 10, R.string.key_servantid, servant, R.string.key_userid, customers,
                R.string.key_title, "Styling", R.string.key_description, "bring photos",
                R.string.key_reference_number, "R-17", R.string.key_servicecode, cut + ":1:-1");
        AppDatabaseHelper db = new AppDatabaseHelper(ctx);
        // Scheduling directly, as a save would, gives the edit and delete tests an existing alarm
        // to move or remove.
        AlarmScheduler.scheduleAlarm(id, AlarmScheduler.MODE_SET, ctx, db);
        db.close();
        return id;
    }

    private AddAppointmentActivity screen(Intent extras) {
        // setClass changes the passed intent itself, giving it the screen as its component.
        return open(AddAppointmentActivity.class, extras.setClass(ctx, AddAppointmentActivity.class));
    }

    private Intent newAt(int hour, int minute) {
        // Extras for a new appointment at the given time on the test day; the month stays
        // zero-based, as Calendar gives it.
        return new Intent().putExtra("year", day.get(Calendar.YEAR)).putExtra("month", day.get(Calendar.MONTH))
                .putExtra("day", day.get(Calendar.DAY_OF_MONTH)).putExtra("hour", hour).putExtra("minute", minute);
    }

    /** Clicks a view, answers the screen it starts with the given result and returns that screen's intent. */
    private Intent answer(Activity a, int clicked, Class<?> expected, Intent result) {
        a.findViewById(clicked).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // Fails if the click started a different screen than the one expected.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The result is delivered against the started intent, so the screen gets back the request
        // code it used.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        return started;
    }

    private Intent time(int viewId, int h, int m) {
        // svi names the field the picker was opened for; fh and fm of -1 mean no previous time.
        return new Intent().putExtra("svi", viewId).putExtra("h", h).putExtra("m", m).putExtra("fh", -1).putExtra("fm", -1);
    }

    private void pickServant(Activity a) {
        a.findViewById(R.id.buttonServants).performClick();
        // Takes the first row of the servant popup; setUp seeded only one servant.
        click(((ViewGroup) popup(R.id.servant_list)).getChildAt(0));
    }

    /** Saves (the screen saves 20 ms after the click). */
    private void save(Activity a) {
        a.findViewById(R.id.imageBtnSave).performClick();
        // Advancing 100 ms leaves room for the 20 ms delay before the row is written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ContentValues appointmentRow(long id) {
        return row(R.string.tbl_appointments, "_id", id);
    }

    private static int intAt(ContentValues row, int column) {
        return row.getAsInteger(s(column));
    }

    private ShadowAlarmManager.ScheduledAlarm reminder(long id) {
        // Scans all scheduled alarms for the one whose PendingIntent carries this appointment id;
        // returns null when none matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra(AlarmAudioService.EXTRA_APPOINTMENT_ID, -1) == id)
                return alarm;
        }
        return null;
    }

    private long reminderAt(long id) {
        // -1 stands for no reminder, so tests can assert a removal with a plain number.
        return reminder(id) == null ? -1 : reminder(id).getTriggerAtMs();
    }

    private long startMs(int hour, int minute) {
        return daysFromNow(10, hour, minute).getTimeInMillis();
    }

    @Test
    public void createsAppointmentWithCustomersServantDurationServices() {
        AddAppointmentActivity a = screen(new Intent());
        // The picker's reply carries fy/fm/fd of an unrelated day; only y/m/d should be taken from
        // it.
        Intent picker = answer(a, R.id.buttonDateText, DatePickerAct.class, new Intent().putExtra("svi", R.id.buttonDateText)
                .putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH))
                .putExtra("fy", 1999).putExtra("fm", 0).putExtra("fd", 1));
        // The screen opens the picker with the date button's id as svi, and the result is routed
        // back by that id.
        assertEquals(R.id.buttonDateText, picker.getIntExtra("svi", -1));
        answer(a, R.id.lAStartTime, TimePickerDlgAct.class, time(R.id.textTime, 9, 0));
        a.findViewById(R.id.DurationButton).performClick();
        // A 9:00 start plus 90 minutes gives the 10:30 end asserted below.
        click(popup(R.id.menu90));
        answer(a, R.id.ivAddCustomer, CustomersActivity.class, new Intent().putExtra("pid", ann));
        // A second customer is appended, so the stored list holds both ids joined by a comma in
        // the order they were added.
        answer(a, R.id.ivAddCustomer, CustomersActivity.class, new Intent().putExtra("pid", bob));
        pickServant(a);
        // Two services in one comma-separated code, which is stored exactly as given.
        answer(a, R.id.servicesEditbutton, ServiceSelectAct.class, new Intent().putExtra("svi", cut + ":1:-1," + dye + ":2:40"));
        ((EditText) a.findViewById(R.id.titleLayout)).setText("Styling");
        save(a);

        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(day.get(Calendar.DAY_OF_MONTH), sa.getResultIntent().getIntExtra("d", -1));
        assertEquals(1, count(R.string.tbl_appointments, "_id > 0")); // not the screen's placeholder, _id 0
        // Id 1 is the only real row, as the count above shows.
        ContentValues c = appointmentRow(1);
        assertEquals(day.get(Calendar.MONTH), intAt(c, R.string.key_month));
        assertEquals(9, intAt(c, R.string.key_starthour));
        assertEquals(10, intAt(c, R.string.key_endhour));
        assertEquals(30, intAt(c, R.string.key_endminute));
        assertEquals(servant, (long) c.getAsLong(s(R.string.key_servantid)));
        assertEquals(ann + "," + bob, c.getAsString(s(R.string.key_userid)));
        assertEquals(cut + ":1:-1," + dye + ":2:40", c.getAsString(s(R.string.key_servicecode)));
        assertEquals("Styling", c.getAsString(s(R.string.key_title)));
    }

    @Test
    public void editShowsStoredValuesAndMovesTimeAndReminder() {
        long id = storedAppointment(ann + "," + bob);
        // The stored appointment starts at 10:00 and its reminder sits 15 minutes earlier.
        assertEquals(startMs(10, 0) - 15 * 60000L, reminderAt(id));
        AddAppointmentActivity a = screen(new Intent().putExtra("appointment_db_id", id));

        assertEquals("Styling", ((TextView) a.findViewById(R.id.titleLayout)).getText().toString());
        assertEquals("bring photos", ((TextView) a.findViewById(R.id.editAnnotations)).getText().toString());
        assertEquals("R-17", ((TextView) a.findViewById(R.id.editRefNumber)).getText().toString());
        assertEquals(DateFormatter.formatTime(a, 10, 0), ((TextView) a.findViewById(R.id.textTime)).getText().toString());
        assertEquals(DateFormatter.formatTime(a, 11, 0), ((TextView) a.findViewById(R.id.textEndTime)).getText().toString());
        assertEquals("EvaStone", ((TextView) a.findViewById(R.id.buttonServants)).getText().toString());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildCount());
        // Two customer rows are added, and the service layout is rebuilt from the stored code.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.llServices)).getChildCount()); // code, text, total

        // Moving the start keeps the one-hour length: a 14:30 start gives a 15:30 end, and the
        // reminder moves to 14:15.
        answer(a, R.id.lAStartTime, TimePickerDlgAct.class, time(R.id.textTime, 14, 30));
        save(a);

        ContentValues c = appointmentRow(id);
        assertEquals(14, intAt(c, R.string.key_starthour));
        assertEquals(30, intAt(c, R.string.key_startminute));
        assertEquals(15, intAt(c, R.string.key_endhour));
        assertEquals(30, intAt(c, R.string.key_endminute));
        assertEquals(startMs(14, 30) - 15 * 60000L, reminderAt(id));
    }

    @Test
    public void editOfAnAppointmentRemovedMeanwhileOpensWithoutCustomers() {
        // No row has id 99, yet the screen must still open, with an empty customer list.
        AddAppointmentActivity a = screen(new Intent().putExtra("appointment_db_id", 99L));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildCount());
    }

    @Test
    public void deleteAfterConfirmingRemovesRowAndReminder() {
        long id = storedAppointment("" + ann);
        AddAppointmentActivity a = screen(new Intent().putExtra("appointment_db_id", id));
        a.findViewById(R.id.imageBtnRemoveUser).performClick();
        // Deletion happens only after the confirm button in the dialog is pressed.
        click(dialog(R.id.mi_popup_exec_button));

        assertNull(appointmentRow(id));
        // The reminder is cancelled together with the row.
        assertEquals(-1, reminderAt(id));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void typedNameFiltersTheSuggestionsOnlyWhenTheyArePublished() {
        AddAppointmentActivity a = screen(newAt(9, 30));
        AutoCompleteTextView input = a.findViewById(R.id.autoCompleteCustomers);
        ListAdapter names = input.getAdapter();
        // Needs at least two suggestion names; setUp's two customers supply them.
        String first = (String) names.getItem(0), second = (String) names.getItem(1);
        // Android runs performFiltering on its filter thread, publishResults on the UI thread.
        ReflectionHelpers.callInstanceMethod(((Filterable) names).getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, second));
        // Running performFiltering alone must not change what the adapter shows; the list changes
        // only once results are published.
        assertEquals(first, names.getItem(0));
        // Typing runs the full filter, so the published list holds just the typed name.
        input.setText(second);
        assertEquals(second, names.getItem(0));
        assertEquals(1, names.getCount());
    }

    @Test
    public void overlapAndEndBeforeStartAreRefused() {
        // Occupies 10:00 to 11:00 for the servant.
        storedAppointment("");
        AddAppointmentActivity a = screen(newAt(9, 30));
        pickServant(a);
        a.findViewById(R.id.DurationButton).performClick();
        // A 9:30 start plus 60 minutes ends at 10:30, inside the stored appointment, so saving is
        // disabled.
        click(popup(R.id.menu60));
        assertFalse(a.findViewById(R.id.imageBtnSave).isClickable());
        a.findViewById(R.id.DurationButton).performClick();
        // A 9:30 start plus 30 minutes ends at 10:00, exactly where the stored appointment begins,
        // and that is allowed.
        click(popup(R.id.menu30));
        assertTrue(a.findViewById(R.id.imageBtnSave).isClickable());

        // An end of 9:00, before the 9:30 start, must be refused at save time.
        answer(a, R.id.lAEndTime, TimePickerDlgAct.class, time(R.id.textEndTime, 9, 0));
        save(a);
        assertFalse(a.isFinishing());
        assertEquals(1, count(R.string.tbl_appointments, "_id > 0")); // not the screen's placeholder, _id 0
    }

    @Test
    public void contactPopupCallsTextsMailsAndRemoves() {
        // The template's placeholders are filled in per customer; with the 13:00 to 14:30
        // appointment below, DURATION reads "1 h 30 min".
        SettingsManager.setSettingValue(ctx, s(R.string.msg_thx_customer_key), "Thanks [NAME], see you [DATE] at [TIME] ([DURATION]) - [BUSINESS]");
        SettingsManager.setSettingValue(ctx, s(R.string.business_name_key), "Salon");
        long id = appointment(day, 13, R.string.key_servantid, servant, R.string.key_userid, ann + "," + bob,
                R.string.key_endhour, 14, R.string.key_endminute, 30);
        AddAppointmentActivity a = screen(new Intent().putExtra("appointment_db_id", id));
        View annRow = ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildAt(0);

        annRow.performClick();
        // The call intent dials the first customer's phone number.
        click(popup(R.id.buttonTelephone));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("tel:0911234567", call.getDataString());

        annRow.performClick();
        click(popup(R.id.imageBtnEmailCust));
        // The SMS goes to the same number, with the filled template as its body.
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:0911234567", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        assertTrue(text, text.startsWith("Thanks Ann, see you ") && text.endsWith(" (1 h 30 min) - Salon"));

        annRow.performClick();
        click(popup(R.id.imageBtnEmail));
        // The mail intent is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@mail.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        annRow.performClick();
        click(popup(R.id.imageBtnRemoveUser));
        click(dialog(R.id.mi_popup_exec_button));
        // Removing Ann leaves one row on screen but changes nothing stored until the save.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildCount());
        save(a);
        // After the save, only Bob's id remains in the customer column.
        assertEquals("" + bob, appointmentRow(id).getAsString(s(R.string.key_userid)));
    }

    @Test
    public void declinedExactAlarmsAreAskedOnlyBySavingAndFreeTheEditor() {
        // Exact alarms are declined for this test only.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long id = appointment(day, 10, R.string.key_servantid, servant, R.string.key_firststatus, 1);
        ActivityController<AddAppointmentActivity> c = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(ctx, AddAppointmentActivity.class).putExtra("appointment_db_id", id)).setup();
        AddAppointmentActivity a = c.get();
        for (int visit = 0; visit < 2; visit++) {
            if (visit > 0)
                save(a);
            // On opening, and again on each save, the screen sends the user to the exact-alarm
            // settings page once.
            Intent asked = shadowOf(a).getNextStartedActivity();
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.getAction());
            // The screen's translucent overlay stays hidden, so the editor remains usable.
            assertEquals(View.GONE, a.findViewById(R.id.translucentLayout).getVisibility());
            // Coming back with alarms still declined must not start the request again.
            c.pause().stop().restart().resume(); // back from the settings screen, still declined
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void reminderFiresAtStartMinusLeadAndPostsNotification() {
        // A 30-minute lead and a custom notification text, both taken from the settings.
        SettingsManager.setSettingValue(ctx, s(R.string.db_sett_notify), "30");
        SettingsManager.setSettingValue(ctx, s(R.string.db_sett_notiftxt), "Your next customer is due");
        AddAppointmentActivity a = screen(newAt(16, 0));
        pickServant(a);
        save(a);
        long id = 1; // the row after the screen's placeholder, _id 0

        // A 16:00 start minus the 30-minute lead.
        assertEquals(startMs(16, 0) - 30 * 60000L, reminderAt(id));
        Intent fired = shadowOf(reminder(id).operation).getSavedIntent();
        // Runs the service with the alarm's own intent, just as the fired alarm would.
        Robolectric.buildService(AlarmAudioService.class, fired).create().startCommand(0, 1);

        // The notification is posted with the appointment id as its notification id.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        assertNotNull(n);
        assertEquals("Your next customer is due", shadowOf(n).getContentText().toString());
    }
}
