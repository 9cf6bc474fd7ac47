/*
 * Tests a customer's timeline screen on Robolectric. entry() inserts rows straight into the
 * timeline table, ActTimeLine is opened with the customer's id under "pi", and rows() reads the
 * info text of each laid-out row. The first test covers ordering, the default date range, the text
 * filter and a wider range picked through DatePickerAct. The second adds, edits and deletes an
 * entry through ActTimeLineEntryEdit and checks the stored row with TimelineEntries.getEntry.
 */
package gmin.app.reservations.hr2.free.timeline;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.AppDatabaseHelper;
import app.db.TimelineEntries;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A customer's timeline, and adding, editing and deleting its entries. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    private final Context ctx = context();
    private final AppDatabaseHelper db = new AppDatabaseHelper(ctx);

    private long entry(long person, int daysAgo, String info) {
        Calendar c = Calendar.getInstance();
        // Fixing the hour at noon keeps the entry on the calendar day that daysAgo names, for
        // example yesterday at noon for 1. Minutes and seconds stay as they are now.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return insert(R.string.tbl_timeline, R.string.tb_tmln_pr_id, person, R.string.tb_tmln_dt,
                c.getTimeInMillis(), R.string.tb_tmln_extra2, "", R.string.tb_tmln_info, info);
    }

    /** The texts of the timeline rows as shown, top to bottom. */
    private static List<String> rows(Activity a) {
        RecyclerView list = laidOut(a, R.id.timeline_items_s3);
        List<String> out = new ArrayList<>();
        // getChildCount counts only laid-out children, so only rows that fit the laid-out list are
        // returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.timeline_item_info)).getText().toString());
        }
        return out;
    }

    @Test
    public void listsTheCustomersEntriesNewestFirstFiltersAndRequeriesOnANewRange() {
        long ann = customer("Ann", "Lee", "", "", -1);
        // A second customer with the same name shows that the list is chosen by id, not by name.
        long other = customer("Ann", "Lee", "", "", -1);
        entry(ann, 5, "paid 500 EUR");
        entry(ann, 1, "asked for a 50% discount");
        entry(ann, 40, "first visit");
        entry(other, 1, "someone else");
        ActTimeLine tl = open(ActTimeLine.class, new Intent(ctx, ActTimeLine.class).putExtra("pi", ann));

        // The header shows the family name before the given name.
        assertEquals("Lee Ann", ((TextView) tl.findViewById(R.id.act_timeline_info)).getText().toString());
        // Newest first. The 40-day-old entry falls outside the default range.
        assertEquals(List.of("asked for a 50% discount", "paid 500 EUR"), rows(tl));

        // % is a plain character of the filter, not a wildcard
        ((TextView) tl.findViewById(R.id.timeline_filter_edt)).setText("50%");
        assertEquals(List.of("asked for a 50% discount"), rows(tl));
        ((TextView) tl.findViewById(R.id.timeline_filter_edt)).setText("");

        tl.findViewById(R.id.act_timeline_date_a).performClick();
        IntentForResult picker = shadowOf(tl).getNextStartedActivityForResult();
        assertEquals(DatePickerAct.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is told under "svi" which date view asked, and the result carries the same id
        // back.
        assertEquals(R.id.act_timeline_date_a, picker.intent.getIntExtra("svi", -1));
        Calendar from = Calendar.getInstance();
        // Starting the range 41 days back puts it just before the 40-day-old entry, so that entry
        // joins the list at the end.
        from.add(Calendar.DAY_OF_MONTH, -41);
        shadowOf(tl).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("svi", R.id.act_timeline_date_a).putExtra("y", from.get(Calendar.YEAR))
                .putExtra("m", from.get(Calendar.MONTH)).putExtra("d", from.get(Calendar.DAY_OF_MONTH)));
        assertEquals(List.of("asked for a 50% discount", "paid 500 EUR", "first visit"), rows(tl));
    }

    @Test
    public void addsEditsAndDeletesAnEntryAndRefusesAnEmptyOne() {
        long ann = customer("Ann", "Lee", "", "", -1);
        entry(ann, 2, "older note");
        ActTimeLine tl = open(ActTimeLine.class, new Intent(ctx, ActTimeLine.class).putExtra("pi", ann));

        tl.findViewById(R.id.add_element_btn).performClick();
        IntentForResult add = shadowOf(tl).getNextStartedActivityForResult();
        ActTimeLineEntryEdit edit = open(ActTimeLineEntryEdit.class, add.intent);
        edit.findViewById(R.id.main_btm_opts_btn_ok).performClick();
        // Pressing OK with both fields empty keeps the editor open.
        assertFalse(edit.isFinishing());
        ((TextView) edit.findViewById(R.id.timeline_add_info_edt_2)).setText("Call");
        ((TextView) edit.findViewById(R.id.timeline_add_info_edt)).setText("new note");
        edit.findViewById(R.id.main_btm_opts_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(tl).receiveResult(add.intent, Activity.RESULT_OK, null);
        // The new note is listed above the two-day-old one.
        assertEquals(List.of("new note", "older note"), rows(tl));

        ((RecyclerView) tl.findViewById(R.id.timeline_items_s3)).getChildAt(0).performClick();
        Intent row = shadowOf(tl).getNextStartedActivityForResult().intent;
        edit = open(ActTimeLineEntryEdit.class, row);
        // The edit screen is filled from the stored row, the second field included.
        assertEquals("Call", ((TextView) edit.findViewById(R.id.timeline_add_info_edt_2)).getText().toString());
        ((TextView) edit.findViewById(R.id.timeline_add_info_edt)).setText("changed note");
        edit.findViewById(R.id.act_e_confirm).performClick();
        assertTrue(edit.isFinishing());
        // The row's intent carries the entry's id under "id", which is used to read the database
        // directly.
        long id = row.getLongExtra("id", -1);
        assertEquals("changed note", TimelineEntries.getEntry(id, edit, db).getAsString(ctx.getString(R.string.tb_tmln_info)));

        edit = open(ActTimeLineEntryEdit.class, row);
        edit.findViewById(R.id.act_timeline_btn_del).performClick();
        // Deleting asks first. Only the dialog's exec button removes the row, after which getEntry
        // gives null.
        click(dialog(R.id.mi_popup_exec_button));
        assertTrue(edit.isFinishing());
        assertNull(TimelineEntries.getEntry(id, edit, db));
    }
}
