package gmin.app.reservations.hr2.free.appt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** The six jobs of the add/edit appointment screen and its reminders, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class AddAppointmentJobsTest {

    private Context ctx;
    private AppDatabaseHelper db;
    private long servant, ann, bob, cut, dye;
    private Calendar day;

    private String s(int id) {
        return ctx.getString(id);
    }

    private long insert(int table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put(s((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        return db.getWritableDatabase().insert(s(table), null, v);
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new AppDatabaseHelper(ctx);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        servant = insert(R.string.tbl_groups, R.string.key_servant_firstname, "Eva", R.string.key_servant_lastname, "Stone",
                R.string.key_color, 2, R.string.key_servicegrps, 1);
        ann = insert(R.string.tbl_customers, R.string.key_firstname, "Ann", R.string.key_lastname, "Lee",
                R.string.key_mobiletel, "0911234567", R.string.key_email, "ann@mail.test", R.string.key_cust_servantid, servant);
        bob = insert(R.string.tbl_customers, R.string.key_firstname, "Bob", R.string.key_lastname, "Ray",
                R.string.key_mobiletel, "0917654321", R.string.key_email, "bob@mail.test", R.string.key_cust_servantid, servant);
        cut = insert(R.string.tbl_services, R.string.service_name, "Cut", R.string.service_duration, 30, R.string.service_price, 20);
        dye = insert(R.string.tbl_services, R.string.service_name, "Dye", R.string.service_duration, 60, R.string.service_price, 45);
        day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A stored appointment of the servant on the test day, with its reminder set. */
    private long storedAppointment(int hour, int endHour, String customers) {
        long id = insert(R.string.tbl_appointments, R.string.key_year, day.get(Calendar.YEAR),
                R.string.key_month, day.get(Calendar.MONTH), R.string.key_day, day.get(Calendar.DAY_OF_MONTH),
                R.string.key_starthour, hour, R.string.key_startminute, 0, R.string.key_endhour, endHour,
                R.string.key_endminute, 0, R.string.key_servantid, servant, R.string.key_userid, customers,
                R.string.key_title, "Styling", R.string.key_description, "bring photos",
                R.string.key_reference_number, "R-17", R.string.key_servicecode, cut + ":1:-1");
        AlarmScheduler.scheduleAlarm(id, AlarmScheduler.MODE_SET, ctx, db);
        return id;
    }

    private AddAppointmentActivity open(Intent extras) {
        return Robolectric.buildActivity(AddAppointmentActivity.class,
                extras.setClass(ctx, AddAppointmentActivity.class)).setup().get();
    }

    private Intent newAt(int hour, int minute) {
        return new Intent().putExtra("year", day.get(Calendar.YEAR)).putExtra("month", day.get(Calendar.MONTH))
                .putExtra("day", day.get(Calendar.DAY_OF_MONTH)).putExtra("hour", hour).putExtra("minute", minute);
    }

    /** Clicks a view, answers the screen it starts with the given result and returns that screen's intent. */
    private Intent answer(Activity a, int clicked, Class<?> expected, Intent result) {
        a.findViewById(clicked).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        return started;
    }

    private Intent time(int viewId, int h, int m) {
        return new Intent().putExtra("svi", viewId).putExtra("h", h).putExtra("m", m).putExtra("fh", -1).putExtra("fm", -1);
    }

    /** Taps the item of the latest popup (sheet, servant list, contact actions). */
    private void popupItem(int id) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(id).performClick();
        idle();
    }

    private void pickServant(Activity a) {
        a.findViewById(R.id.buttonServants).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) content.findViewById(R.id.servant_list)).getChildAt(0).performClick();
        idle();
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.mi_popup_exec_button).performClick();
        idle();
    }

    private void save(Activity a) {
        a.findViewById(R.id.imageBtnSave).performClick();
        idle();
    }

    private Cursor row(long id) {
        Cursor c = db.getReadableDatabase().query(s(R.string.tbl_appointments), null, "_id = ?",
                new String[]{id + ""}, null, null, null);
        c.moveToFirst();
        return c;
    }

    private int intAt(Cursor c, int column) {
        return c.getInt(c.getColumnIndexOrThrow(s(column)));
    }

    private ShadowAlarmManager.ScheduledAlarm reminder(long id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra(AlarmAudioService.EXTRA_APPOINTMENT_ID, -1) == id)
                return alarm;
        }
        return null;
    }

    private long reminderAt(long id) {
        return reminder(id) == null ? -1 : reminder(id).getTriggerAtMs();
    }

    private long startMs(int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void job1_createsAppointmentWithCustomersServantDurationServices() {
        AddAppointmentActivity a = open(new Intent());
        Intent picker = answer(a, R.id.buttonDateText, DatePickerAct.class, new Intent().putExtra("svi", R.id.buttonDateText)
                .putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH))
                .putExtra("fy", 1999).putExtra("fm", 0).putExtra("fd", 1));
        assertEquals(R.id.buttonDateText, picker.getIntExtra("svi", -1));
        answer(a, R.id.lAStartTime, TimePickerDlgAct.class, time(R.id.textTime, 9, 0));
        a.findViewById(R.id.DurationButton).performClick();
        popupItem(R.id.menu90);
        answer(a, R.id.ivAddCustomer, CustomersActivity.class, new Intent().putExtra("pid", ann));
        answer(a, R.id.ivAddCustomer, CustomersActivity.class, new Intent().putExtra("pid", bob));
        pickServant(a);
        answer(a, R.id.servicesEditbutton, ServiceSelectAct.class, new Intent().putExtra("svi", cut + ":1:-1," + dye + ":2:40"));
        ((EditText) a.findViewById(R.id.titleLayout)).setText("Styling");
        save(a);

        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(day.get(Calendar.DAY_OF_MONTH), sa.getResultIntent().getIntExtra("d", -1));
        Cursor c = db.getReadableDatabase().query(s(R.string.tbl_appointments), null, "_id > 0", null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(day.get(Calendar.MONTH), intAt(c, R.string.key_month));
        assertEquals(9, intAt(c, R.string.key_starthour));
        assertEquals(10, intAt(c, R.string.key_endhour));
        assertEquals(30, intAt(c, R.string.key_endminute));
        assertEquals(servant, c.getLong(c.getColumnIndexOrThrow(s(R.string.key_servantid))));
        assertEquals(ann + "," + bob, c.getString(c.getColumnIndexOrThrow(s(R.string.key_userid))));
        assertEquals(cut + ":1:-1," + dye + ":2:40", c.getString(c.getColumnIndexOrThrow(s(R.string.key_servicecode))));
        assertEquals("Styling", c.getString(c.getColumnIndexOrThrow(s(R.string.key_title))));
        c.close();
    }

    @Test
    public void job2_editShowsStoredValuesAndMovesTimeAndReminder() {
        long id = storedAppointment(10, 11, ann + "," + bob);
        assertEquals(startMs(10, 0) - 15 * 60000L, reminderAt(id));
        AddAppointmentActivity a = open(new Intent().putExtra("appointment_db_id", id));

        assertEquals("Styling", ((TextView) a.findViewById(R.id.titleLayout)).getText().toString());
        assertEquals("bring photos", ((TextView) a.findViewById(R.id.editAnnotations)).getText().toString());
        assertEquals("R-17", ((TextView) a.findViewById(R.id.editRefNumber)).getText().toString());
        assertEquals(DateFormatter.formatTime(a, 10, 0), ((TextView) a.findViewById(R.id.textTime)).getText().toString());
        assertEquals(DateFormatter.formatTime(a, 11, 0), ((TextView) a.findViewById(R.id.textEndTime)).getText().toString());
        assertEquals("EvaStone", ((TextView) a.findViewById(R.id.buttonServants)).getText().toString());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.llServices)).getChildCount()); // code, text, total

        answer(a, R.id.lAStartTime, TimePickerDlgAct.class, time(R.id.textTime, 14, 30));
        save(a);

        Cursor c = row(id);
        assertEquals(14, intAt(c, R.string.key_starthour));
        assertEquals(30, intAt(c, R.string.key_startminute));
        assertEquals(15, intAt(c, R.string.key_endhour));
        assertEquals(30, intAt(c, R.string.key_endminute));
        c.close();
        assertEquals(startMs(14, 30) - 15 * 60000L, reminderAt(id));
    }

    @Test
    public void job3_deleteAfterConfirmingRemovesRowAndReminder() {
        long id = storedAppointment(10, 11, "" + ann);
        AddAppointmentActivity a = open(new Intent().putExtra("appointment_db_id", id));
        a.findViewById(R.id.imageBtnRemoveUser).performClick();
        confirm();

        Cursor c = row(id);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(-1, reminderAt(id));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void job4_overlapAndEndBeforeStartAreRefused() {
        storedAppointment(10, 11, "");
        AddAppointmentActivity a = open(newAt(9, 30));
        pickServant(a);
        a.findViewById(R.id.DurationButton).performClick();
        popupItem(R.id.menu60);
        assertFalse(a.findViewById(R.id.imageBtnSave).isClickable());
        a.findViewById(R.id.DurationButton).performClick();
        popupItem(R.id.menu30);
        assertTrue(a.findViewById(R.id.imageBtnSave).isClickable());

        answer(a, R.id.lAEndTime, TimePickerDlgAct.class, time(R.id.textEndTime, 9, 0));
        save(a);
        assertFalse(a.isFinishing());
        Cursor c = db.getReadableDatabase().query(s(R.string.tbl_appointments), null, "_id > 0", null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void job5_contactPopupCallsTextsMailsAndRemoves() {
        SettingsManager.setSettingValue(ctx, s(R.string.msg_thx_customer_key), "Thanks [NAME], see you [DATE] at [TIME] ([DURATION]) - [BUSINESS]");
        SettingsManager.setSettingValue(ctx, s(R.string.business_name_key), "Salon");
        long id = storedAppointment(10, 11, ann + "," + bob);
        AddAppointmentActivity a = open(new Intent().putExtra("appointment_db_id", id));
        View annRow = ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildAt(0);

        annRow.performClick();
        popupItem(R.id.buttonTelephone);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("tel:0911234567", call.getDataString());

        annRow.performClick();
        popupItem(R.id.imageBtnEmailCust);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:0911234567", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        assertTrue(text, text.startsWith("Thanks Ann, see you ") && text.endsWith(" - Salon"));

        annRow.performClick();
        popupItem(R.id.imageBtnEmail);
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@mail.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        annRow.performClick();
        popupItem(R.id.imageBtnRemoveUser);
        confirm();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.addedCustomersLayout)).getChildCount());
        save(a);
        Cursor c = row(id);
        assertEquals("" + bob, c.getString(c.getColumnIndexOrThrow(s(R.string.key_userid))));
        c.close();
    }

    @Test
    public void job6_reminderFiresAtStartMinusLeadAndPostsNotification() {
        SettingsManager.setSettingValue(ctx, s(R.string.db_sett_notify), "30");
        SettingsManager.setSettingValue(ctx, s(R.string.db_sett_notiftxt), "Your next customer is due");
        AddAppointmentActivity a = open(newAt(16, 0));
        pickServant(a);
        save(a);
        Cursor c = db.getReadableDatabase().query(s(R.string.tbl_appointments), new String[]{"_id"}, "_id > 0", null, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();

        assertEquals(startMs(16, 0) - 30 * 60000L, reminderAt(id));
        Intent fired = shadowOf(reminder(id).operation).getSavedIntent();
        Robolectric.buildService(AlarmAudioService.class, fired).create().startCommand(0, 1);

        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        assertNotNull(n);
        assertEquals("Your next customer is due", shadowOf(n).getContentText().toString());
    }
}
