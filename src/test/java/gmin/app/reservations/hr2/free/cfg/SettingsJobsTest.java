/*
 * Robolectric tests of the settings screen, each following one job from its button to where the
 * result lands. The jobs covered are stored setting values, the picked-reservations report, a
 * backup file and its restore, a theme restart, a new group, a web-calendar upload, the purchase
 * screen and Bluetooth sync. startedFor checks the request code the settings screen used, and
 * returnResult hands a child screen's real result code and intent back, so child screens run for
 * real rather than being answered with made-up results. Tests that wait on posted work advance the
 * main looper by fixed spans before checking.
 */
package gmin.app.reservations.hr2.free.cfg;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.db.AppDatabaseHelper;
import app.db.ChangeNotifier;
import app.db.ColorMap;
import app.db.ContactLookup;
import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.AppConfigActivity;
import gmin.app.reservations.hr2.free.PurchaseProdAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.UpdateServantActivity;
import gmin.app.reservations.hr2.free.grps.ActGrps;
import gmin.app.reservations.hr2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2.free.sync.BTmainActivity;
import gmin.app.reservations.hr2.free.thm2.ActThemes2;
import gmin.app.reservations.hr2.free.webcal.ActWebCal;
import gmin.app.reservations.hr2.free.webcal.SrvcWebCal;
import webcalserver.WebCalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private AppConfigActivity settings() {
        // Builds, creates, starts and resumes a fresh settings screen.
        return Robolectric.buildActivity(AppConfigActivity.class).setup().get();
    }

    /** The intent the activity started last for a result, checked to have that request code. */
    private static Intent startedFor(Activity activity, int requestCode) {
        // Takes the next start made for a result; if none is pending this is null and the test
        // fails on the next line.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** Hands the screen's result back to the caller that started it. */
    private static void returnResult(Activity caller, Intent started, Activity screen) {
        // Copies the child's own result, so a child that set none passes back RESULT_CANCELED.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private String setting(int key) {
        return SettingsManager.getSettingValue(app, app.getString(key));
    }

    @Test
    public void okSavesReminderWorkingHoursViewSpanAndDefaultServant() {
        long servant = servant("Anna", "Berg", 3);
        AppConfigActivity screen = settings();
        screen.findViewById(R.id.cm_notif).performClick();
        // A 30-minute reminder lead, stored as "30".
        popup(R.id.action_30min).performClick();
        screen.findViewById(R.id.cm_dur).performClick();
        // The month-days view span, stored as 31 under stg_vdays.
        popup(R.id.action_month_days).performClick();
        screen.findViewById(R.id.colorMapBtn).performClick();
        // Picking the servant in the colour map makes it the default servant for new appointments.
        click(withText(popup(), TextView.class, "Anna Berg"));
        screen.findViewById(R.id.start_hour).performClick();
        // Stands in for the time picker's reply; the minute is stored zero-padded and the hour is
        // not, giving "8:05".
        shadowOf(screen).receiveResult(startedFor(screen, 12763), Activity.RESULT_OK,
                new Intent().putExtra("h", 8).putExtra("m", 5).putExtra("svi", R.id.start_hour));
        // The values are written only when the footer OK button is pressed.
        screen.findViewById(R.id.footerOkBtn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals("30", setting(R.string.db_sett_notify));
        assertEquals("8:05", setting(R.string.param_work_time_from));
        // The main screen reads the span from loadValues under stg_vdays, the new appointment the servant.
        assertEquals("31", SettingsManager.loadValues(app).getAsString(app.getString(R.string.stg_vdays)));
        assertEquals(servant, ContactLookup.getDefaultServantId(app));
    }

    @Test
    public void userNameEnteredHereIsTheOneThePickedReservationsReportPrints() throws Exception {
        AppConfigActivity screen = settings();
        screen.findViewById(R.id.etUserName).performClick();
        ((EditText) popup(R.id.ui_input_text)).setText("Dana Kim");
        // The name reaches the settings only through the OK press below.
        click(popup(R.id.ui_input_ok));
        screen.findViewById(R.id.footerOkBtn).performClick();

        Calendar today = daysFromNow(0, 0, 0);
        appointment(today, 10, R.string.key_servantid, servant("Anna", "Berg", 3), R.string.key_title, "Cut");
        SelRsvItems4rptDlg report = open(SelRsvItems4rptDlg.class, new Intent(Intent.ACTION_PICK)
                .putExtra("y", today.get(Calendar.YEAR)).putExtra("m", today.get(Calendar.MONTH))
                .putExtra("d", today.get(Calendar.DAY_OF_MONTH)).putExtra("vd", 7));
        ((CheckBox) ((LinearLayout) report.findViewById(R.id.rpt_list)).getChildAt(0)).setChecked(true);
        // One reservation for today is checked and written out as a report.
        report.findViewById(R.id.rpt_write).performClick();
        // pickFolder answers the folder request with a temporary directory and returns the written
        // HTML.
        String html = pickFolder(report, Files.createTempDirectory("report").toFile());
        assertTrue(html, html.contains("Dana Kim"));
    }

    @Test
    public void backupWritesAFileAndRestoreBringsTheDataBack() throws Exception {
        // AsyncTasks run at once on the calling thread, so backup and restore finish before the
        // checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File folder = Files.createTempDirectory("backup").toFile();
        Uri tree = folderTree(folder);
        long kept = servant("Anna", "Berg", 3);
        AppConfigActivity screen = settings();

        screen.findViewById(R.id.cm_backup).performClick();
        // Hands the folder tree to the backup, as the folder picker would.
        shadowOf(screen).receiveResult(startedFor(screen, 17033), Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        File[] files = folder.listFiles();
        // Exactly one backup file is written.
        assertEquals(1, files.length);
        popup(R.id.info_share_icn_btn).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is a chooser whose stream is the backup document inside the picked
        // tree.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, files[0].getName()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        AppDatabaseHelper db = new AppDatabaseHelper(app);
        // After the backup, the groups table is emptied and another servant added, so the restore
        // is checked against data that differs from the file.
        db.getWritableDatabase().delete(app.getString(R.string.tbl_groups), null, null);
        servant("Carl", "Dahl", 5);
        screen.findViewById(R.id.cm_restore).performClick();
        shadowOf(screen).receiveResult(startedFor(screen, 17034), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, files[0].getName())));
        idle();

        // On success, the progress text shows the restore message.
        assertEquals(app.getString(R.string.msg_restore_ok),
                ((TextView) screen.findViewById(R.id.progressBarTv)).getText().toString());
        ContentValues anna = ColorMap.getPeriod(kept, app, db);
        assertEquals("Anna", anna.getAsString(app.getString(R.string.key_servant_firstname)));
        // One group row, as restored from the backup.
        assertEquals(1, count(R.string.tbl_groups));
        db.close();
    }

    @Test
    public void themeChosenInThePickerRestartsTheSettingsInThatTheme() {
        AppConfigActivity screen = settings();
        screen.findViewById(R.id.themeBtn).performClick();
        Intent started = startedFor(screen, 34290);
        ActThemes2 picker = open(ActThemes2.class, started);
        ((LinearLayout) picker.findViewById(R.id.theme_list_container)).getChildAt(5).performClick();
        returnResult(screen, started, picker);
        // The restart is posted, so the looper is advanced before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppConfigActivity.class.getName(), restart.getComponent().getClassName());
        AppConfigActivity again = open(AppConfigActivity.class, restart);
        // The restarted screen draws the button text in the new theme's colour.
        assertEquals(0xFFEEEEEE, ((Button) again.findViewById(R.id.themeBtn)).getCurrentTextColor());
    }

    @Test
    public void groupAddedWithAColourAppearsInTheServantSelector() {
        AppConfigActivity screen = settings();
        screen.findViewById(R.id.groupsBtn).performClick();
        ActGrps groups = open(ActGrps.class, startedFor(screen, 23941));
        groups.findViewById(R.id.grpsAddBtn).performClick();
        Intent add = shadowOf(groups).getNextStartedActivityForResult().intent;
        // The add-group screen opened from the groups list is run for real, not answered by a
        // stub.
        UpdateServantActivity edit = open(UpdateServantActivity.class, add);
        ((EditText) edit.findViewById(R.id.us_first_name)).setText("Eva");
        ((EditText) edit.findViewById(R.id.us_last_name)).setText("Falk");
        edit.findViewById(R.id.us_color).performClick();
        // Two clicks step the colour twice, ending at srv_color_2.
        edit.findViewById(R.id.us_color).performClick();
        edit.findViewById(R.id.us_save).performClick();
        returnResult(groups, add, edit);
        // The saved group appears as the list's first row under its full name.
        assertEquals("Eva Falk", ((TextView) ((LinearLayout) groups.findViewById(R.id.grpsList)).getChildAt(0)).getText().toString());

        screen.findViewById(R.id.colorMapBtn).performClick();
        TextView item = withText(popup(), TextView.class, "Eva Falk");
        assertNotNull(item);
        // The servant selector draws the group with the colour it was given.
        assertEquals(R.drawable.srv_color_2, shadowOf(item.getBackground()).getCreatedFromResId());
    }

    @Test
    public void connectivityBroadcastPublishesPendingAppointmentsAndClearsTheFlag() throws Exception {
        // Port 0 lets the server take any free port; getAddress gives the URL used below.
        WebCalServer server = new WebCalServer(0);
        try {
            // GregorianCalendar months are zero-based, so month 2 is March, matching the month in
            // DTSTART below.
            appointment(new GregorianCalendar(2026, 2, 9), 10, R.string.key_startminute, 30, R.string.key_title, "Haircut");
            AppConfigActivity screen = settings();
            screen.findViewById(R.id.webCalBtn).performClick();
            ActWebCal webCal = open(ActWebCal.class, startedFor(screen, 31045));
            ((EditText) webCal.findViewById(R.id.webCalAddress)).setText(server.getAddress());
            webCal.findViewById(R.id.webCalOkBtn).performClick();

            ChangeNotifier notifier = new ChangeNotifier();
            // Marks a pending change for the web calendar.
            notifier.notifyChanged(app, System.currentTimeMillis(), 2);
            ChangeNotifier.initialize(app);
            // The connectivity broadcast makes the app start the web-calendar service.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            Intent sync = shadowOf(app).getNextStartedService();
            assertEquals(SrvcWebCal.class.getName(), sync.getComponent().getClassName());
            Robolectric.buildService(SrvcWebCal.class, sync).create().startCommand(0, 1);
            // Polls up to 200 times at 50 ms intervals, about 10 seconds, until the pending flag
            // clears after the service has run.
            for (int i = 0; i < 200 && notifier.hasGdcChange(app); i++) Thread.sleep(50);

            assertFalse(notifier.hasGdcChange(app));
            String calendar = server.getReceived("/GDC.ics");
            assertTrue(calendar.contains("SUMMARY:Haircut"));
            // The 10:30 start is written as local time, with no zone suffix.
            assertTrue(calendar.contains("DTSTART:20260309T103000"));
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop();
        }
    }

    @Test
    public void purchaseShowsUnpaidAndDriveSignInStaysLocked() {
        AppConfigActivity screen = settings();
        screen.findViewById(R.id.purchaseBtn).performClick();
        PurchaseProdAct purchase = open(PurchaseProdAct.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        assertEquals(app.getString(R.string.purchase_state_unpaid),
                ((TextView) purchase.findViewById(R.id.purchaseState)).getText().toString());
        purchase.findViewById(R.id.purchaseBuyBtn).performClick();
        // Pressing buy leaves the state unpaid.
        assertEquals(app.getString(R.string.purchase_state_unpaid),
                ((TextView) purchase.findViewById(R.id.purchaseState)).getText().toString());

        CheckBox signIn = (CheckBox) screen.findViewById(R.id.cb_signActGrp);
        click(signIn);
        // The sign-in box refuses to become checked and explains why in an alert.
        assertFalse(signIn.isChecked());
        assertEquals(app.getString(R.string.pref_not_backup_ntbcp_no_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No sign-in screen is started for a result.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void bluetoothSyncOpensAndReturnsWithoutChange() {
        AppConfigActivity screen = settings();
        screen.findViewById(R.id.syncBtn).performClick();
        Intent started = startedFor(screen, 21119);
        // The same start shows up in both of the shadow's queues.
        assertEquals(started, shadowOf(screen).getNextStartedActivity());
        assertEquals(Intent.ACTION_PICK, started.getAction());
        BTmainActivity sync = open(BTmainActivity.class, started);
        // Finished without setting a result.
        sync.finish();
        returnResult(screen, started, sync);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).getResultCode());
        // The settings screen stays open and starts nothing else after the cancelled sync.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
