/*
 * Drives the main week grid, CsAppMl21Activity, through its jobs: the first view after install,
 * moving and zooming, the appointment details and menu, free slots, the day menu, the main menu,
 * and cursor closing in the column builder. The activity is kept in a controller so result() can
 * push it through pause, stop, result delivery and restart, the order Android uses when a child
 * screen returns. Appointments go on the next Monday after today, and the grid is opened on that
 * day, so their column is the first one. idle() follows each start and result so posted grid work
 * is done before assertions.
 */
package gmin.app.reservations.hr2.free.mainscreen;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.AppDatabaseHelper;
import app.db.ColorMap;
import app.db.DateFormatter;
import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.AddAppointmentActivity;
import gmin.app.reservations.hr2.free.AppConfigActivity;
import gmin.app.reservations.hr2.free.AppointmentButton;
import gmin.app.reservations.hr2.free.CsAppMl21Activity;
import gmin.app.reservations.hr2.free.CustomersActivity;
import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.GridSettings;
import gmin.app.reservations.hr2.free.MassMessageActivity2;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.ScheduleUtils;
import gmin.app.reservations.hr2.free.SearchReservationActivity;
import gmin.app.reservations.hr2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2.free.grps.ActGrps;
import gmin.app.reservations.hr2.free.shape.DayLinearLayout;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import ui.DayButton;
import ui.SelectableButton;

/** The six jobs of the main screen (the week grid and its menus), through the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Application context from TestSupport, used for resources, settings and the database path.
     */
    private final Context ctx = context();
    private long servant, ann;
    private Calendar monday;
    /**
     * Set by each start() call; result() and nextStarted() always act on the latest activity.
     */
    private ActivityController<CsAppMl21Activity> controller;

    @Before
    public void setUp() {
        // Robolectric's alarm manager is told exact alarms are allowed for all tests here.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        servant = servant("Eva", "Stone", 2);
        ann = customer("Ann", "Lee", "0911234567", "ann@mail.test", servant);
        monday = Calendar.getInstance();
        // The do-while adds at least one day, so on a Monday this gives the following Monday,
        // always a future day.
        do monday.add(Calendar.DAY_OF_MONTH, 1); while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
    }

    /** A placed appointment of the servant with the customers, hh:00 to hh+1:00. */
    private long placed(Calendar day, int hour, String title, Object customers) {
        // Customers are stored under appointment_id_list here, next to the servant and title.
        return appointment(day, hour, R.string.key_servantid, servant, R.string.appointment_id_list, customers,
                R.string.key_title, title);
    }

    /**
     * Reads the appointment row by id; the delete checks expect null once it is gone.
     */
    private static ContentValues stored(long id) {
        return row(R.string.tbl_appointments, "_id", id);
    }

    /**
     * With a null day no date extras are sent and the screen opens on its own default, today as
     * the first test shows; otherwise "y", "m", "d" set the first shown day.
     */
    private CsAppMl21Activity start(Calendar day) {
        Intent intent = new Intent(ctx, CsAppMl21Activity.class);
        if (day != null)
            intent.putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH))
                    .putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        controller = Robolectric.buildActivity(CsAppMl21Activity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The child screen's result, delivered as Android does: pause, stop, result, restart. */
    private void result(Intent started, Intent data) {
        // Pausing and stopping before the result, then restarting and resuming, matches the real
        // lifecycle, so any refresh on restart or resume runs as in the app.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, Activity.RESULT_OK, data);
        controller.restart().resume();
        idle();
    }

    /**
     * The DayButtons under dayLayout, one per shown day; index 0 is the first day.
     */
    private static ArrayList<DayButton> days(Activity act) {
        return views(act.findViewById(R.id.dayLayout), DayButton.class);
    }

    private static void assertFirstDay(Activity act, Calendar day) {
        DayButton first = days(act).get(0);
        assertEquals(day.get(Calendar.YEAR), first.year);
        assertEquals(day.get(Calendar.MONTH), first.month);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), first.day);
    }

    /** Taps the first person row of the open TimelinePopup. */
    private void popupRowClick() {
        // The rows group holds children that are not LinearLayouts as well; only the first
        // LinearLayout child, the first person row, is tapped.
        ViewGroup rows = (ViewGroup) popup(R.id.rb_grp_ph_contacts);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof LinearLayout) {
                click(rows.getChildAt(i));
                break;
            }
    }

    /**
     * Each call pops one intent off the started queue, so tests read them in start order.
     */
    private Intent nextStarted() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void freshInstallShowsTodaysWeekWithStoredAppointmentsInPlace() {
        // A fresh grid starts at today itself, not at the start of the week, so today's
        // appointment falls in the first column.
        Calendar today = Calendar.getInstance();
        long id = placed(today, 10, "Cut", ann);
        CsAppMl21Activity act = start(null);

        assertEquals(7, days(act).size());
        assertFirstDay(act, today);
        AppointmentButton button = views(act.findViewById(R.id.dayLayout2), AppointmentButton.class).get(0);
        assertEquals(id, button.getAppointmentId());
        // Half-hour rows from the grid's first hour to 10:00; with a first hour of 8 that is (600
        // - 480) / 30 = 4 rows, so the expected top margin is 4 row heights plus one half height.
        int rows = (10 * 60 - GridSettings.getFirstHour() * 60) / 30;
        assertEquals(ctx.getResources().getDimensionPixelSize(R.dimen.row_height) * rows
                + ctx.getResources().getDimensionPixelSize(R.dimen.half_height),
                ((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin);
        // The button takes the background of the servant's colour number 2.
        assertEquals(ColorMap.getColor(ctx, 2), shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void arrowsPickerAndZoomMoveTheGrid() {
        Calendar day = Calendar.getInstance();
        CsAppMl21Activity act = start(null);
        // With a 7-day view each arrow moves the first day by 7 days.
        click(act, R.id.next_date_button);
        day.add(Calendar.DAY_OF_MONTH, 7);
        assertFirstDay(act, day);
        click(act, R.id.previous_date_button);
        day.add(Calendar.DAY_OF_MONTH, -7);
        assertFirstDay(act, day);

        // This button starts the date picker; the picked day it returns becomes the grid's first
        // day.
        act.findViewById(R.id.right_date_button).performClick();
        Intent picker = nextStarted();
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        result(picker, new Intent().putExtra("y", 2031).putExtra("m", 4).putExtra("d", 12));
        day.set(2031, 4, 12);
        assertFirstDay(act, day);

        // Starting from 7, each zoom step cycles 7 to 14 to 31 and back to 7, storing the span in
        // stg_vdays; the loop ends on 14.
        for (int span : new int[]{14, 31, 7, 14}) {
            act.findViewById(R.id.show_menu_button).performClick();
            click(popup(R.id.menu_zoom_grid));
            assertEquals(span, days(act).size());
            assertEquals("" + span, SettingsManager.getSettingValue(ctx, s(R.string.stg_vdays)));
        }
        // A fresh activity after destroy reads the stored span, so it shows 14 days.
        controller.pause().stop().destroy();
        assertEquals(14, days(start(null)).size());
    }

    @Test
    public void appointmentDetailsAndMenu() {
        // The note is a row of its own, linked to the appointment by id under apt_notes_id_list.
        long note = insert(R.string.text_notes, R.string.note_col_txt, "Bring the voucher");
        long cut = appointment(monday, 10, R.string.key_servantid, servant, R.string.appointment_id_list, ann,
                R.string.key_title, "Cut", R.string.apt_notes_id_list, note);
        long dye = placed(monday, 14, "Dye", ann);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS);
        // The SMS template is "At " plus the time placeholder from price_confirm_sms_time, which
        // the app replaces with the formatted start.
        SettingsManager.setSettingValue(ctx, s(R.string.SettingsSMSConfirmationEntry), "At " + s(R.string.price_confirm_sms_time));
        CsAppMl21Activity act = start(monday);
        ArrayList<AppointmentButton> buttons = views(act.findViewById(R.id.dayLayout2), AppointmentButton.class);
        // Button order in the grid is not assumed; the two are told apart by appointment id.
        AppointmentButton cutButton = buttons.get(buttons.get(0).getAppointmentId() == cut ? 0 : 1);
        AppointmentButton dyeButton = buttons.get(buttons.get(0).getAppointmentId() == cut ? 1 : 0);

        cutButton.performClick();
        // A tap shows the details panel, with the start time, the "first last / email" member
        // line, the title and the linked note text.
        assertEquals(View.VISIBLE, act.findViewById(R.id.bottomLayout).getVisibility());
        assertTrue(((TextView) act.findViewById(R.id.details_title_textview)).getText().toString()
                .endsWith(DateFormatter.formatStartTime(ctx, 10, 0)));
        assertEquals("Ann Lee / ann@mail.test", ((TextView) act.findViewById(R.id.details_member_textview)).getText().toString());
        assertEquals("Cut", ((TextView) act.findViewById(R.id.details_subject_textview)).getText().toString());
        assertEquals("Bring the voucher", ((TextView) act.findViewById(R.id.details_note_textview)).getText().toString());

        // A long press opens the appointment menu; its detailed-edit entry opens
        // AddAppointmentActivity with the id under "appointment_db_id".
        cutButton.performLongClick();
        click(popup(R.id.appointment_details_detailed_edit_button));
        Intent edit = nextStarted();
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(cut, edit.getLongExtra("appointment_db_id", -1));

        cutButton.performLongClick();
        click(popup(R.id.appointment_details_simple_show_sms_messages));
        popupRowClick();
        // The SMS entry starts a wrapping intent; the inner intent carries the mobile number under
        // EXTRA_EMAIL and the filled template as its text.
        Intent sms = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("0911234567", sms.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Calendar at = (Calendar) monday.clone();
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        // The placeholder becomes DateFormatter.format of the appointment's start, Monday at
        // 10:00.
        assertEquals("At " + DateFormatter.format(ctx, at), sms.getStringExtra(Intent.EXTRA_TEXT));

        cutButton.performLongClick();
        click(popup(R.id.appointment_details_advanced_show_email_messages));
        popupRowClick();
        assertEquals("mailto:ann@mail.test", nextStarted().getDataString());

        dyeButton.performLongClick();
        click(popup(R.id.appointment_details_simple_remove_button));
        // Removing needs the confirmation dialog's exec button before the row is deleted.
        click(dialog(R.id.mi_popup_exec_button));
        assertEquals(null, stored(dye));

        cutButton.performLongClick();
        // Moving to free sets the free state and a year of -1, and puts the appointment in
        // appointmentsGroup, the list of unplaced appointments.
        click(popup(R.id.appointment_details_simple_move_to_free_button));
        assertEquals(ctx.getResources().getInteger(R.integer.stateFree), (int) stored(cut).getAsInteger(s(R.string.appointment_state)));
        assertEquals(-1, (int) stored(cut).getAsInteger(s(R.string.appointment_year)));
        assertEquals(cut, ((AppointmentButton) ((ViewGroup) act.findViewById(R.id.appointmentsGroup)).getChildAt(0)).getAppointmentId());
    }

    @Test
    public void freeSlotAddsAndTakesTheUnplacedAppointment() {
        // Made unplaced below, this appointment is later placed into the 11:00 free slot.
        long unplaced = placed(monday, 15, "Cut", ann);
        placed(monday, 17, "Dye", ann);
        CsAppMl21Activity act = start(monday);
        for (AppointmentButton b : views(act.findViewById(R.id.dayLayout2), AppointmentButton.class))
            if (b.getAppointmentId() == unplaced)
                b.performLongClick();
        click(popup(R.id.appointment_details_simple_move_to_free_button));
        SelectableButton eleven = null;
        // Looks for the free slot at 11:00 among the free-place buttons; none of the day's
        // appointments occupies it.
        for (SelectableButton slot : views(act.findViewById(R.id.freePlacesGroup), SelectableButton.class))
            if (slot.hour == 11 && slot.minute == 0)
                eleven = slot;
        assertNotNull(eleven);

        eleven.performLongClick();
        // Adding from a free slot opens AddAppointmentActivity with that slot's day and hour.
        click(popup(R.id.free_place_add_button));
        Intent add = nextStarted();
        assertEquals(AddAppointmentActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(monday.get(Calendar.DAY_OF_MONTH), add.getIntExtra("day", -1));
        assertEquals(11, add.getIntExtra("hour", -1));

        // The slot must be selected by a tap before the move-forward entry can place the unplaced
        // appointment into it.
        eleven.performClick();
        assertTrue(eleven.selected);
        eleven.performLongClick();
        click(popup(R.id.free_place_move_forward_button));
        ContentValues placed = stored(unplaced);
        // Placing it sets the fixed state, the slot's day, 11 as start hour and 12 as end hour,
        // and empties appointmentsGroup.
        assertEquals(ctx.getResources().getInteger(R.integer.stateFixed), (int) placed.getAsInteger(s(R.string.appointment_state)));
        assertEquals(monday.get(Calendar.DAY_OF_MONTH), (int) placed.getAsInteger(s(R.string.appointment_day)));
        assertEquals(11, (int) placed.getAsInteger(s(R.string.appointment_hour)));
        assertEquals(12, (int) placed.getAsInteger(s(R.string.appointment_end_hour)));
        assertEquals(0, ((ViewGroup) act.findViewById(R.id.appointmentsGroup)).getChildCount());
    }

    @Test
    public void dayMenuMovesConfirmsBySmsAndClearsTheDay() {
        long cut = placed(monday, 10, "Cut", ann);
        CsAppMl21Activity act = start(monday);
        Calendar next = (Calendar) monday.clone();
        next.add(Calendar.DAY_OF_MONTH, 7);

        // A long press on the first day's button opens the day menu.
        days(act).get(0).performLongClick();
        click(popup(R.id.day_popup_to));
        Intent picker = nextStarted();
        // The picker is told under "svi" which day-menu entry started it.
        assertEquals(R.id.day_popup_to, picker.getIntExtra("svi", -1));
        // The result carries the target day in "y", "m", "d" and the source day in "fy", "fm",
        // "fd"; the day's appointments move a week on and the grid follows to the new day.
        result(picker, new Intent().putExtra("y", next.get(Calendar.YEAR)).putExtra("m", next.get(Calendar.MONTH))
                .putExtra("d", next.get(Calendar.DAY_OF_MONTH)).putExtra("fy", monday.get(Calendar.YEAR))
                .putExtra("fm", monday.get(Calendar.MONTH)).putExtra("fd", monday.get(Calendar.DAY_OF_MONTH)));
        assertEquals(next.get(Calendar.DAY_OF_MONTH), (int) stored(cut).getAsInteger(s(R.string.appointment_day)));
        assertFirstDay(act, next);

        days(act).get(0).performLongClick();
        click(popup(R.id.day_popup_cnfrm_clrd));
        ((EditText) dialog(R.id.alert_dialog_text)).setText("See you at 10");
        // Clearing first makes getNextStartedService return the SMS service started by this send.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(dialog(R.id.sms_send_button));
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", sms.getComponent().getClassName());
        // The service gets the numbers in the "tn" list and the texts in the "ts" list, one entry
        // per customer of the day.
        assertEquals("0911234567", sms.getStringArrayListExtra("tn").get(0));
        assertEquals("See you at 10", sms.getStringArrayListExtra("ts").get(0));

        days(act).get(0).performLongClick();
        click(popup(R.id.day_popup_rmv_appts));
        // Clearing the day also asks for confirmation before the rows are deleted.
        click(dialog(R.id.mi_popup_exec_button));
        assertEquals(null, stored(cut));
    }

    @Test
    public void dayColumnsCloseTheirCursorsOnEmptyDaysAndFailingRows() {
        CsAppMl21Activity act = start(monday);
        final ArrayList<Cursor> opened = new ArrayList<>();
        // The helper hands out a database whose cursor factory records every cursor it builds, so
        // the test can check afterwards that each one was closed.
        AppDatabaseHelper counting = new AppDatabaseHelper(ctx) {
            @Override
            public SQLiteDatabase getReadableDatabase() {
                return SQLiteDatabase.openDatabase(ctx.getDatabasePath(AppDatabaseHelper.DATABASE_NAME).getPath(), (db, driver, table, query) -> {
                    Cursor c = new SQLiteCursor(driver, table, query);
                    opened.add(c);
                    return c;
                }, SQLiteDatabase.OPEN_READWRITE);
            }
        };
        Calendar empty = (Calendar) monday.clone();
        empty.add(Calendar.DAY_OF_MONTH, 1);
        // A day with no appointments gives a null list.
        assertNull(ScheduleUtils.buildAppointmentList(act, counting, new SettingsManager(ctx), 48,
                empty.get(Calendar.YEAR), empty.get(Calendar.MONTH), empty.get(Calendar.DAY_OF_MONTH), 0));

        placed(monday, 10, "Cut", ann);
        ContentValues noRule = new ContentValues();
        // A one-field day rule for the column built below.
        noRule.put(s(R.string.day_of_week_key), 0);
        try { // no colour for the servant: the row throws
            // The call may end in a NullPointerException; the test only checks the cursors
            // afterwards.
            ScheduleUtils.populateDayColumn(act, counting, new SettingsManager(ctx), new Handler(), new HashMap(), new HashMap(),
                    new ArrayList<>(List.of(noRule)), new DayLinearLayout(act, 0, 0, 0, true), monday.get(Calendar.YEAR),
                    monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH), Calendar.MONDAY, 0, 24);
        } catch (NullPointerException expected) {
        }
        // Every cursor either call opened must be closed, on the empty-day path and on the
        // throwing path alike.
        for (Cursor c : opened)
            assertTrue(c.isClosed());
    }

    @Test
    public void mainMenuOpensEachScreenAndSearchMovesTheGrid() {
        CsAppMl21Activity act = start(null);
        // Each pair is a main-menu entry and the screen it must start.
        Object[][] entries = {{R.id.menu_customer_grid, CustomersActivity.class}, {R.id.menu_white_space_grid, MassMessageActivity2.class},
                {R.id.menu_reports_grid, SelRsvItems4rptDlg.class}, {R.id.menu_config_grid, AppConfigActivity.class},
                {R.id.menu_todo_tasks, ToDoTasksActivity.class}, {R.id.menu_mssg_grid, ActGrps.class}};
        for (Object[] entry : entries) {
            act.findViewById(R.id.show_menu_button).performClick();
            click(popup((Integer) entry[0]));
            assertStarted((Class<?>) entry[1]);
        }

        // Each pair is a search-submenu entry and a kind: 0 expects SearchResourceRsv_v2, 1
        // expects SearchReservationActivity with MODE_FREE_TEXT under "md", 2 expects
        // SearchReservationActivity.
        int[][] searches = {{R.id.customer_grid, 0}, {R.id.menu_day_rule_grid, 1}, {R.id.resource_grid, 2}};
        Intent search = null;
        for (int[] way : searches) {
            act.findViewById(R.id.show_menu_button).performClick();
            click(popup(R.id.menu_rsv_grid));
            click(popup(way[0]));
            search = nextStarted();
            // The package manager must resolve the intent, so the started screen is declared.
            assertNotNull(ctx.getPackageManager().resolveActivity(search, 0));
            assertEquals((way[1] == 0 ? SearchResourceRsv_v2.class : SearchReservationActivity.class).getName(),
                    search.getComponent().getClassName());
            if (way[1] == 1)
                assertEquals(SearchReservationActivity.MODE_FREE_TEXT, search.getIntExtra("md", -1));
        }
        // The last search's result, a day plus "to_time", moves the grid so that day becomes its
        // first day.
        result(search, new Intent().putExtra("y", 2032).putExtra("m", 2).putExtra("d", 9).putExtra("to_time", "10:00"));
        Calendar found = Calendar.getInstance();
        found.set(2032, 2, 9);
        assertFirstDay(act, found);
    }
}
