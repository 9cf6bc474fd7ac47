/*
 * Checks the weekly working-days screen and its per-day period editor. Ticking or unticking a
 * day's box writes that day's active flag to the preferences table at once. Clicking a day's bar
 * starts the period editor for a result; the editor refuses an end time before the start, and once
 * its OK is delivered the bar shows the new span. The change flag read through ChangeNotifier is
 * set only when the screen's done button is pressed, and that button also finishes the screen.
 */
package gmin.app.reservations.hr2.free.svc;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.db.ChangeNotifier;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SetDailyPeriodsAct;
import gmin.app.reservations.hr2.free.SetDayPeriodAct;

@RunWith(RobolectricTestRunner.class)
public class SetDailyPeriodsActTest {

    /**
     * Reads the active flag from the preferences row whose day-of-week column holds the given day
     * number.
     */
    private static int working(int day) {
        return row(R.string.db_table_preferences, context().getString(R.string.day_of_week_key), day)
                .getAsInteger(context().getString(R.string.reservation_active));
    }

    @Test
    public void togglesDaysEditsAPeriodAndNotifiesOnDone() {
        SetDailyPeriodsAct a = Robolectric.buildActivity(SetDailyPeriodsAct.class).setup().get();
        CheckBox monday = a.findViewById(R.id.togglePeriodDay2);
        // Day 2's box starts checked and day 1's starts unchecked.
        assertTrue(monday.isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.togglePeriodDay1)).isChecked());

        click(monday);
        // Each click writes straight to the database, so the flag reads 0 and then 1 again without
        // pressing done.
        assertEquals(0, working(2));
        click(monday);
        assertEquals(1, working(2));

        // the day's bar opens the period editor for that day
        click(a, R.id.periodSpanFromHourDay2);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetDayPeriodAct.class.getName(), started.intent.getComponent().getClassName());
        // The list screen expects this request code when the editor's result comes back.
        assertEquals(1907, started.requestCode);

        SetDayPeriodAct editor = open(SetDayPeriodAct.class, started.intent);
        TimePicker start = editor.findViewById(R.id.periodStart), end = editor.findViewById(R.id.periodEnd);
        start.setHour(8);
        start.setMinute(30);
        end.setHour(8);
        end.setMinute(0);
        click(editor, R.id.button_done);
        // 08:00 is before the 08:30 start, so done keeps the editor open; moving the end to 16:00
        // lets it finish with OK.
        assertFalse(editor.isFinishing()); // an end before the start is refused
        end.setHour(16);
        click(editor, R.id.button_done);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The result carries no data intent, so the new span on the bar must come from what the
        // editor stored.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        ViewGroup bar = a.findViewById(R.id.periodSpanFromHourDay2);
        assertEquals("08:30 - 16:00", bar.getChildAt(0).getContentDescription().toString());

        // Neither the day toggles nor the period edit set the change flag; only done does.
        assertFalse(new ChangeNotifier().hasGdcChange(a));
        click(a, R.id.button_done);
        assertTrue(new ChangeNotifier().hasGdcChange(a));
        assertTrue(a.isFinishing());
    }
}
