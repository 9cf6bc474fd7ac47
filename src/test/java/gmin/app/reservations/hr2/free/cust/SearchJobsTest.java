/*
 * Seeds two servants, two customers and four reservations, then drives the reservation search
 * screens, the servant reservation list and the report picker, checking the rows shown, the dates
 * handed back and the HTML reports written. Async work runs inline and idle() is called after
 * opening, so results are on screen when assertions run. Reports go to a fresh temporary folder
 * and are read back through pickFolder. Row checks rely on CustomersTestSupport's "|"-joined row
 * text.
 */
package gmin.app.reservations.hr2.free.cust;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static gmin.app.reservations.hr2.free.cust.CustomersTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.DateFormatter;
import gmin.app.reservations.hr2.free.CsAppMl21Activity;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SearchReservationActivity;
import gmin.app.reservations.hr2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/** The reservation search and report jobs, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so report file listings
     * see only that test's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long ann, bob;
    /**
     * Fixed times relative to now: one day ahead at 9:00, two days at 14:00 and three days at
     * 11:00; they are set per test instance, before setUp runs.
     */
    private final Calendar cut = daysFromNow(1, 9, 0), color = daysFromNow(2, 14, 0), massage = daysFromNow(3, 11, 0);

    @Before
    public void setUp() {
        // AsyncTasks then run on the calling thread as soon as they are executed, so search
        // results are in place before idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Colour numbers 2 and 5; the first servant is the one shown first in the servant list
        // below.
        long eva = servant("Eva", "", 2), max = servant("Max", "", 5);
        ann = customer("Ann", "Lee", "0911111111", "", eva);
        bob = customer("Bob", "Ray", "0922222222", "", eva);
        reservation(cut, "Cut Ann", "first visit", eva, "" + ann);
        // One reservation for both customers, written as "id,id".
        reservation(massage, "Massage", "oil", max, ann + "," + bob);
        // Eight hundred days ahead lies outside the default date range, so neither the default
        // customer search nor the report lists it.
        reservation(daysFromNow(800, 9, 0), "Far away", "", eva, "" + ann);
        // "massage later" in the notes lets a free-text search for "massage" find this reservation
        // even though its title differs.
        reservation(color, "Color", "massage later", max, "" + bob);
    }

    /**
     * open starts the screen and idle() runs the posted work, so its list is filled before
     * assertions.
     */
    private SearchReservationActivity search(Intent intent) {
        SearchReservationActivity a = open(SearchRsv_v2.class, intent);
        idle();
        return a;
    }

    private SearchReservationActivity freeText(String text) {
        // MODE_FREE_TEXT under "md" selects the free-text search, which runs on the search button.
        SearchReservationActivity a = search(new Intent().putExtra("md", SearchReservationActivity.MODE_FREE_TEXT));
        ((TextView) a.findViewById(R.id.searchInput)).setText(text);
        click(a, R.id.searchbtn);
        return a;
    }

    /** The customer search as the main menu starts it. */
    private SearchReservationActivity fromMenu() {
        // Goes the way a user does: main menu, reservation search submenu, then resource_grid, and
        // searches with the intent the main screen started.
        CsAppMl21Activity main = open(CsAppMl21Activity.class, new Intent());
        idle();
        main.findViewById(R.id.show_menu_button).performClick();
        click(popup(R.id.menu_rsv_grid));
        click(popup(R.id.resource_grid));
        return search(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Checks the row count first, with the whole list as the message, then that each title appears
     * as a whole "|"-bounded column; the "Color" row contains "massage" in its notes but not
     * "|Massage|".
     */
    private static void assertRows(SearchReservationActivity a, String... titles) {
        ArrayList<String> rows = rows(a, R.id.customerList);
        assertEquals(rows.toString(), titles.length, rows.size());
        for (int i = 0; i < titles.length; i++)
            assertTrue(rows.get(i), rows.get(i).contains("|" + titles[i] + "|"));
    }

    /**
     * The date is read from "y", "m" and "d", with the month 0-based as Calendar keeps it.
     */
    private static void assertDate(Intent result, Calendar at) {
        assertEquals(at.get(Calendar.YEAR), result.getIntExtra("y", -1));
        assertEquals(at.get(Calendar.MONTH), result.getIntExtra("m", -1));
        assertEquals(at.get(Calendar.DAY_OF_MONTH), result.getIntExtra("d", -1));
    }

    @Test
    public void searchByCustomerAndByTextTappedRowGivesItsDate() {
        // A "cid" search lists only that customer's reservations in the default range, by date:
        // the day-one one, then the day-three one.
        SearchReservationActivity a = search(new Intent().putExtra("cid", ann));
        assertRows(a, "Cut Ann", "Massage");
        ((ViewGroup) a.findViewById(R.id.customerList)).getChildAt(0).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), main.getComponent().getClassName());
        // From a customer search a row tap starts the main screen at the reservation's date rather
        // than returning a result.
        assertDate(main, cut);

        SearchReservationActivity b = freeText("massage");
        // Matches title or notes: the day-two "Color" (by its notes) comes before the day-three
        // "Massage".
        assertRows(b, "Color", "Massage");
        ((ViewGroup) b.findViewById(R.id.customerList)).getChildAt(1).performClick();
        // In free-text mode the same tap returns RESULT_OK with the date and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertDate(shadowOf(b).getResultIntent(), massage);
        assertTrue(b.isFinishing());
    }

    @Test
    public void aRangeChosenAfterTypingACustomerListsThatCustomersReservationsInIt() {
        // Two past reservations for the first customer and one for the second, so the range steps
        // below have rows on both sides of today.
        reservation(daysFromNow(-3, 9, 0), "Trim", "", 1, "" + ann);
        reservation(daysFromNow(-20, 9, 0), "Wash", "", 1, "" + ann);
        reservation(daysFromNow(-2, 9, 0), "Bob trim", "", 1, "" + bob);
        SearchReservationActivity a = fromMenu();
        ((TextView) a.findViewById(R.id.searchInput)).setText("Lee Ann");
        idle();
        // Ascending dates: 20 days back, 3 back, 1 ahead and 3 ahead; the other customer's
        // reservation and the far one are left out.
        assertRows(a, "Wash", "Trim", "Cut Ann", "Massage");

        a.findViewById(R.id.btnEditDateRange).performClick();
        // "Last week" keeps only the reservation 3 days back, dropping both the older one and the
        // future ones.
        click(dialog(R.id._btnDisplayLastWeek));
        assertRows(a, "Trim");

        a.findViewById(R.id.btnEditDateRange).performClick();
        // A range from 25 to 15 days back holds only the reservation 20 days back.
        Calendar from = daysFromNow(-25, 0, 0), to = daysFromNow(-15, 0, 0);
        ((DatePicker) dialog(R.id.dateRangeStart)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) dialog(R.id.dateRangeEnd)).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        click(dialog(R.id._btnDisplayDateRange));
        assertRows(a, "Wash");
    }

    @Test
    public void deletesTheSelectedReservationsAfterConfirming() {
        // The free-text search shows "Color" then "Massage"; a long press on row 0 selects
        // "Color".
        SearchReservationActivity a = freeText("massage");
        ((ViewGroup) a.findViewById(R.id.customerList)).getChildAt(0).performLongClick();
        a.findViewById(R.id.btnDeleteSelected).performClick();
        click(dialog(R.id.mi_popup_exec_button));
        // Four seeded reservations minus the one deleted leave three.
        assertEquals(3, count(R.string.tbl_appointments));
        assertRows(a, "Massage");
    }

    @Test
    public void writesTheHtmlReportOfTheShownReservations() throws Exception {
        SearchReservationActivity a = search(new Intent().putExtra("cid", ann));
        a.findViewById(R.id.btnEditDateRange).performClick();
        // The report action sits in the date range dialog, and the report covers the rows
        // currently shown.
        dialog(R.id.btnShareAsHtmlReport).performClick();
        File dir = folder.newFolder();
        String report = pickFolder(a, dir);
        // The calendars serve only as containers; their times are replaced by SearchHelper's
        // default range bounds, true giving the start and false the end.
        Calendar from = daysFromNow(0, 0, 0), to = daysFromNow(0, 0, 0);
        from.setTimeInMillis(gmin.app.reservations.hr2.free.SearchHelper.getDefaultRangeMillis(a, true));
        to.setTimeInMillis(gmin.app.reservations.hr2.free.SearchHelper.getDefaultRangeMillis(a, false));
        // The file name is "last_first-" plus start and end as year, month and day digits;
        // Locale.US keeps the digits ASCII.
        assertEquals(String.format(Locale.US, "Lee_Ann-%tY%tm%td-%tY%tm%td.html", from, from, from, to, to, to),
                dir.listFiles()[0].getName());
        assertTrue(report, report.contains("<td>Cut Ann</td>") && report.contains("<td>Massage</td>"));
        // The customers column lists every customer of a reservation as "first last", joined by ",
        // ".
        assertTrue(report, report.contains("<td>Ann Lee, Bob Ray</td>"));
        // "Color" belongs only to the other customer and "Far away" is outside the range.
        assertFalse(report, report.contains("Color") || report.contains("Far away"));
    }

    @Test
    public void servantReservationsAndReportOfPickedOnes() throws Exception {
        SearchResourceRsv_v2 r = open(SearchResourceRsv_v2.class, new Intent().putExtra("m", 1));
        // The first servant is shown at the start, with both reservations, the far one included,
        // so this list applies no default date range.
        assertEquals(2, rows(r, R.id.rsrc_list).size());
        assertTrue(rows(r, R.id.rsrc_list).get(1).endsWith("Far away"));
        r.findViewById(R.id.rsrc_servant).performClick();
        // Picking the second servant shows its two reservations in date order, "Color" first.
        click(((ViewGroup) popup(R.id.servant_list)).getChildAt(1));
        assertEquals(2, rows(r, R.id.rsrc_list).size());
        assertTrue(rows(r, R.id.rsrc_list).get(0).endsWith("Color"));
        ((ViewGroup) r.findViewById(R.id.rsrc_list)).getChildAt(0).performClick();
        assertDate(shadowOf(r).getResultIntent(), color);
        // The tap also returns "to_time", here the 14:00 start formatted as the app formats times.
        assertEquals(DateFormatter.formatTime(r, 14, 0), shadowOf(r).getResultIntent().getStringExtra("to_time"));

        Calendar today = daysFromNow(0, 0, 0);
        // The picker starts from today's date given in "y", "m" and "d" with "vd" 7; it lists the
        // three reservations of the next days, one check box each, and not the far one.
        SelRsvItems4rptDlg p = open(SelRsvItems4rptDlg.class, new Intent(Intent.ACTION_PICK)
                .putExtra("y", today.get(Calendar.YEAR)).putExtra("m", today.get(Calendar.MONTH))
                .putExtra("d", today.get(Calendar.DAY_OF_MONTH)).putExtra("vd", 7));
        LinearLayout boxes = (LinearLayout) p.findViewById(R.id.rpt_list);
        assertEquals(3, boxes.getChildCount());
        // Each box ends with "servant name: title".
        assertTrue(((CheckBox) boxes.getChildAt(1)).getText().toString().endsWith("Max: Color"));
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        ((CheckBox) boxes.getChildAt(2)).setChecked(true);
        // Only the checked first and third boxes go into the report, so "Color" in the middle is
        // left out.
        p.findViewById(R.id.rpt_write).performClick();
        String report = pickFolder(p, folder.newFolder());
        assertTrue(report, report.contains("<td>Cut Ann</td>") && report.contains("<td>Massage</td>"));
        assertFalse(report, report.contains("Color"));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
    }
}
