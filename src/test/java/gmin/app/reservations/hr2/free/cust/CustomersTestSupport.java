/*
 * Helpers shared by the customer and search tests: reservation() stores a reservation through
 * TestSupport.appointment, while text() and rows() flatten a list's row views into strings that
 * tests compare or search.
 */
package gmin.app.reservations.hr2.free.cust;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.TestSupport;

import java.util.ArrayList;
import java.util.Calendar;

/** Reservations and row texts for the customer and search tests. */
class CustomersTestSupport {

    /**
     * The start hour is taken from `at`; customers is a comma-separated string of customer ids.
     */
    static long reservation(Calendar at, String title, String notes, long servant, String customers) {
        return TestSupport.appointment(at, at.get(Calendar.HOUR_OF_DAY), R.string.key_title, title,
                R.string.key_description, notes, R.string.key_servantid, servant, R.string.key_userid, customers);
    }

    /** The texts of a row's text views, joined by "|". */
    static String text(View view) {
        // A TextView gives its own text; any other non-group view gives the empty string.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String all = "";
        // The separator is added only once the text so far is non-empty, so a leading swatch that
        // yields "" leaves no stray "|": a swatch followed by "A" gives "A", not "|A".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all += (all.isEmpty() ? "" : "|") + text(((ViewGroup) view).getChildAt(i));
        return all;
    }

    /**
     * One flattened string per direct child of the list, in screen order.
     */
    static ArrayList<String> rows(Activity a, int listId) {
        ArrayList<String> rows = new ArrayList<String>();
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i)));
        return rows;
    }
}
