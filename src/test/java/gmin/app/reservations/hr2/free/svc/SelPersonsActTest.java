/*
 * Checks the person picker. It builds a list with a select-all row followed by one row per person,
 * each shown surname first. It checks the ids passed under "idss" and filters rows by a search
 * text. It returns the selection under "iss". Contact type 1 under "ct" limits the list to people
 * with an e-mail address and returns those addresses instead of ids, and cancel finishes without a
 * result.
 */
package gmin.app.reservations.hr2.free.svc;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SelPersonsAct;

@RunWith(RobolectricTestRunner.class)
public class SelPersonsActTest {

    @Test
    public void filtersSelectsAllAndReturnsTheSelection() {
        // Dan gets an empty e-mail, which is what drops him from the "ct" 1 list later.
        long ann = customer("Ann", "Brandt", "", "ann@example.org", -1);
        long dan = customer("Dan", "Lee", "", "", -1);
        long cy = customer("Cy", "Moss", "", "cy@example.org", -1);

        SelPersonsAct a = open(SelPersonsAct.class,
                new Intent(context(), SelPersonsAct.class).putExtra("idss", "" + cy));
        ViewGroup list = a.findViewById(R.id.personsLayout);
        assertEquals(4, list.getChildCount()); // select-all row and three persons
        // Row 0 is select-all, and the persons follow in surname order (Brandt, Lee, Moss), each
        // row holding a check box then a name label.
        assertEquals("Brandt Ann", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText().toString());
        // Row 3 is Cy Moss, checked only because his id came in through "idss".
        assertEquals(true, ((CheckBox) ((ViewGroup) list.getChildAt(3)).getChildAt(0)).isChecked());

        ((EditText) a.findViewById(R.id.searchField)).setText("AN");
        // The filter ignores case: "AN" matches "Ann Brandt" and "Dan Lee" but not "Cy Moss",
        // leaving select-all plus two rows.
        assertEquals(3, list.getChildCount()); // Ann Brandt and Dan Lee
        // Ticking select-all checks only the rows the filter left visible.
        click(((ViewGroup) list.getChildAt(0)).getChildAt(0));

        click(a, R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Cy, who was already selected, comes first, and the two persons checked through
        // select-all follow in list order.
        assertEquals(cy + "," + ann + "," + dan, shadowOf(a).getResultIntent().getStringExtra("iss"));

        // contact type 1 lists only persons with an e-mail and returns their addresses
        a = open(SelPersonsAct.class, new Intent(context(), SelPersonsAct.class)
                .putExtra("ct", 1).putExtra("idss", ann + "," + cy));
        // Select-all plus Ann and Cy; Dan, with no address, is left out.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.personsLayout)).getChildCount());
        click(a, R.id.done);
        assertEquals("ann@example.org,cy@example.org", shadowOf(a).getResultIntent().getStringExtra("iss"));

        // cancel closes the screen without a result
        a = open(SelPersonsAct.class, new Intent(context(), SelPersonsAct.class));
        click(a, R.id.cancel);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
