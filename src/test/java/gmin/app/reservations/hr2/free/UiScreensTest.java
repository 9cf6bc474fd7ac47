/*
 * Robolectric checks of the small picker and viewer screens. Each test starts a screen with the
 * extras its caller would send, clicks its views and reads back either the shown text or the
 * result intent the screen sets. The static helpers build the launching intent, find a day cell by
 * its label and read a TextView's text. The theme test saves a theme index before starting a
 * screen, so it relies on the screen reading that index when it is created.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.db.CalendarDayView;
import app.db.ThemeUtils;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The date, time, month, log and info screens and the themes. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {

    /**
     * Builds an explicit intent for cls and merges the extras into it; null extras start the
     * screen with no extras at all.
     */
    static <T extends Activity> T start(Class<T> cls, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) intent.putExtras(extras);
        return TestSupport.open(cls, intent);
    }

    /** The day cell of the grid showing the given day number. */
    static CalendarDayView day(View grid, String text) {
        return TestSupport.withText(grid, CalendarDayView.class, text);
    }

    /**
     * The found view is cast, so an id that is missing or is not a TextView fails the test with an
     * exception rather than with an assertion.
     */
    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void datePickerShowsTheMonthStepsAndReturnsTheTappedDay() {
        // As CsAppMl21Activity opens it from a day's menu: the day and the view id in "svi".
        Intent in = new Intent().putExtra("svi", 4242).putExtra("y", 2024).putExtra("m", 1).putExtra("d", 10);
        // Months are zero-based here: m=1 in the extras is shown as February.
        DatePickerAct act = start(DatePickerAct.class, in);
        assertEquals("February 2024", text(act, R.id.textViewDate));
        act.findViewById(R.id.calNext).performClick();
        assertEquals("March 2024", text(act, R.id.textViewDate));
        // Two steps back from March land on January, so the picker is checked stepping both
        // forward and back.
        act.findViewById(R.id.calPrev).performClick();
        act.findViewById(R.id.calPrev).performClick();
        assertEquals("January 2024", text(act, R.id.textViewDate));

        // Tapping 20 in January returns the tapped day as y/m/d with m=0. The opening day comes
        // back as fy/fm/fd, and the caller's svi is echoed so the caller can tell which view
        // asked.
        day((ViewGroup) act.findViewById(R.id.cal_grid), "20").performClick();
        Intent out = shadowOf(act).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(4242, out.getIntExtra("svi", -1));
        assertEquals(2024, out.getIntExtra("y", -1));
        assertEquals(0, out.getIntExtra("m", -1));
        assertEquals(20, out.getIntExtra("d", -1));
        assertEquals(2024, out.getIntExtra("fy", -1));
        assertEquals(1, out.getIntExtra("fm", -1));
        assertEquals(10, out.getIntExtra("fd", -1));
    }

    @Test
    public void monthViewMarksBookedDaysAndReturnsTheTappedDate() {
        // A single row on day 15 of month 0, typed with CONST_DTYPE_RES, is what marks only that
        // cell as booked.
        TestSupport.insert(R.string.TABLE_NAME, R.string.year, 2024, R.string.month, 0, R.string.day, 15,
                R.string.dateType, RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.CONST_DTYPE_RES));

        // January (month 0), as CsAppMl21Activity passes y/m/d for request cnfg_m_nfgx.
        MonthViewActivity act = start(MonthViewActivity.class, new Intent().putExtra("y", 2024).putExtra("m", 0).putExtra("d", 3));
        assertEquals("January 2024", text(act, R.id.tvd));
        ViewGroup grid = act.findViewById(R.id.tbl_cal);
        // A booked day is drawn yellow and its unbooked neighbour light grey.
        assertEquals(Color.YELLOW, day(grid, "15").getCurrentTextColor());
        assertEquals(Color.LTGRAY, day(grid, "16").getCurrentTextColor());

        // Tapping the booked day returns its y/m/d, with m still zero-based.
        day(grid, "15").performClick();
        Intent out = shadowOf(act).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(2024, out.getIntExtra("y", -1));
        assertEquals(0, out.getIntExtra("m", -1));
        assertEquals(15, out.getIntExtra("d", -1));
    }

    @Test
    public void aSavedThemeColoursTheNextScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        int thm1 = ThemeUtils.getAttrColor(new ContextThemeWrapper(ctx, R.style.thm_1), R.attr.textPrimaryColor);
        int thm6 = ThemeUtils.getAttrColor(new ContextThemeWrapper(ctx, R.style.thm_6), R.attr.textPrimaryColor);
        // Without this guard, two themes with the same colour would let the check below pass even
        // if the saved index had no effect.
        assertNotEquals(thm1, thm6);

        // The assertion below expects index 5 to select thm_6. The index is saved before the
        // screen starts so that it applies when the screen is created.
        ThemeUtils.saveIndex(ctx, 5);
        start(DatePickerAct.class, new Intent().putExtra("svi", 4242));
        assertEquals(thm6, DatePickerAct.dayTextColor);
    }

    @Test
    public void logViewOpensFromTheSettingsShowsTheJournalAndCloses() {
        AppConfigActivity settings = start(AppConfigActivity.class, null);
        settings.findViewById(R.id.logBtn).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Resolving the started intent shows the log screen can actually be launched, not merely
        // that an intent was built.
        assertNotNull(settings.getPackageManager().resolveActivity(started, 0));
        LogViewActivity act = TestSupport.open(LogViewActivity.class, started);
        assertEquals(act.getString(R.string.s_loading_log), text(act, R.id.edt0));
        // The journal text holds the event prefix followed by "-0".
        assertTrue(text(act, R.id.udt1).contains(act.getString(R.string.event_vs_id_prefix) + "-0"));
        act.findViewById(R.id.btn0).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void timePickerReturnsTheTimeInStepsAndEchoesSvi() {
        // As AppConfigActivity opens it for the working-hours start (R.id.start_hour, step 15).
        Intent in = new Intent().putExtra("h", 9).putExtra("m", 40).putExtra("mg", 15)
                .putExtra("svi", 1234).putExtra("tt", "");
        TimePickerDlgAct act = start(TimePickerDlgAct.class, in);
        NumberPicker minutes = act.findViewById(R.id.time_picker_minute);
        // With a step of 15 the minute picker holds four values, index 0 to 3.
        assertEquals(3, minutes.getMaxValue()); // 00 15 30 45
        // The starting minute 40 is shown as 30: it is rounded down to the step.
        assertEquals("30", minutes.getDisplayedValues()[minutes.getValue()]);
        ((NumberPicker) act.findViewById(R.id.time_picker_hour)).setValue(17);
        // Index 3 stands for 45 minutes, and the result returns the minute itself, not the index.
        minutes.setValue(3);
        act.findViewById(R.id.time_picker_ok).performClick();

        ShadowActivity sa = shadowOf(act);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent out = sa.getResultIntent();
        assertEquals(17, out.getIntExtra("h", -1));
        assertEquals(45, out.getIntExtra("m", -1));
        assertEquals(1234, out.getIntExtra("svi", -1));
        // fh/fm echo the time the picker opened with, 9:40, not the rounded value.
        assertEquals(9, out.getIntExtra("fh", -1));
        assertEquals(40, out.getIntExtra("fm", -1));
    }

    @Test
    public void infoDialogShowsItsMessageAndCloses() {
        InfoDialogAct act = start(InfoDialogAct.class, null);
        assertEquals(act.getString(R.string.s_give_5),
                ((TextView) act.findViewById(R.id.dv_text)).getText().toString());
        act.findViewById(R.id.dv_gut).performClick();
        assertTrue(act.isFinishing());
        // Closing the info dialog sets no result, so the caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
    }
}
