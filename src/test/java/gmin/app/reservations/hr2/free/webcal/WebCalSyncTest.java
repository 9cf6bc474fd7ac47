package gmin.app.reservations.hr2.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.db.AppDatabaseHelper;
import app.db.ChangeNotifier;
import gmin.app.reservations.hr2.free.R;
import webcalserver.WebCalServer;

@RunWith(RobolectricTestRunner.class)
public class WebCalSyncTest {

    private WebCalServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void connectivityBroadcastPublishesPendingAppointmentsAndClearsTheFlag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new WebCalServer(0);
        ContentValues appt = new ContentValues();
        appt.put(app.getString(R.string.key_year), 2026);
        appt.put(app.getString(R.string.key_month), 2);
        appt.put(app.getString(R.string.key_day), 9);
        appt.put(app.getString(R.string.key_starthour), 10);
        appt.put(app.getString(R.string.key_startminute), 30);
        appt.put(app.getString(R.string.key_endhour), 11);
        appt.put(app.getString(R.string.key_endminute), 0);
        appt.put(app.getString(R.string.key_title), "Haircut");
        AppDatabaseHelper db = new AppDatabaseHelper(app);
        db.getWritableDatabase().insert(app.getString(R.string.tbl_appointments), null, appt);
        db.close();

        // The address is set on the web-calendar screen.
        ActivityController<ActWebCal> screen = Robolectric.buildActivity(ActWebCal.class).setup();
        ((EditText) screen.get().findViewById(R.id.webCalAddress)).setText(server.getAddress());
        screen.get().findViewById(R.id.webCalOkBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());

        ChangeNotifier notifier = new ChangeNotifier();
        notifier.notifyChange(app, System.currentTimeMillis(), 2);
        ChangeNotifier.initialize(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SrvcWebCal.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SrvcWebCal.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 100 && notifier.hasGdcChange(app); i++) Thread.sleep(50);

        assertFalse(notifier.hasGdcChange(app));
        String calendar = server.getReceived("/GDC.ics");
        assertNotNull(calendar);
        assertTrue(calendar.contains("SUMMARY:Haircut"));
        assertTrue(calendar.contains("DTSTART:20260309T103000"));
    }
}
