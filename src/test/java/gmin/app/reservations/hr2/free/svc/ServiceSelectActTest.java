/*
 * Checks the service picker's totals and its result string. Services arrive under "svi" as
 * id:1:price, with -1 for the price here. The screen lists every service sorted by name and adds
 * up the duration and price of the checked ones. A price typed into a row replaces the stored one,
 * and the result returns only the checked services in the same form.
 */
package gmin.app.reservations.hr2.free.svc;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.DateFormatter;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.ServiceSelectAct;

@RunWith(RobolectricTestRunner.class)
public class ServiceSelectActTest {

    /**
     * Inserts a service row with a name, a duration in minutes and a price.
     */
    private static long service(String name, int minutes, double price) {
        return insert(R.string.tbl_services, R.string.service_name, name,
                R.string.service_duration_min, minutes, R.string.service_price, price);
    }

    @Test
    public void checkingAndPricingServicesChangesTotalsAndTheReturnedCode() {
        long cut = service("Cut", 30, 20.0);
        long dye = service("Dye", 45, 15.0);
        service("Wash", 15, 5.0);

        ServiceSelectAct a = open(ServiceSelectAct.class,
                new Intent(context(), ServiceSelectAct.class).putExtra("svi", cut + ":1:-1"));
        LinearLayout rows = a.findViewById(R.id.panelMain);
        assertEquals(3, rows.getChildCount());
        TextView minutes = a.findViewById(R.id.servicesTotalDuration);
        TextView amount = a.findViewById(R.id.servicesTotalAmount);
        assertEquals("20", amount.getText().toString());

        // rows are sorted by name: Cut, Dye, Wash; each row is the check box and the cell
        ViewGroup dyeRow = (ViewGroup) rows.getChildAt(1);
        click(dyeRow.getChildAt(0));
        // Checking Dye adds its 15 to Cut's 20 for 35, and the 30 and 45 minutes add up to 75.
        assertEquals("35", amount.getText().toString());
        assertEquals(DateFormatter.formatDuration(a, 75), minutes.getText().toString());

        ((EditText) ((ViewGroup) dyeRow.getChildAt(1)).getChildAt(2)).setText("17.5");
        assertEquals("37.50", amount.getText().toString());

        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setChecked(false);
        // Unchecking Cut leaves only Dye's overridden 17.50.
        assertEquals("17.50", amount.getText().toString());

        click(a, R.id.button_done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Only the checked Dye comes back, carrying the typed 17.5 in place of its stored price.
        assertEquals(dye + ":1:17.5", shadowOf(a).getResultIntent().getStringExtra("svi"));
    }
}
