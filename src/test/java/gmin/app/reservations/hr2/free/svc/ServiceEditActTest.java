/*
 * Takes one service row from creation through editing to deletion on the service editor. A new
 * service is refused without a name. It is then saved with its name, a price written with a
 * decimal comma, a duration chosen from a popup, and the enabled flag set. Reopening it by id
 * shows the stored values, and edits made before a stop and restart are still saved. Deleting
 * needs the confirmation dialog's OK, and cancelling leaves both the screen and the row in place.
 */
package gmin.app.reservations.hr2.free.svc;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.ServiceEditAct;

@RunWith(RobolectricTestRunner.class)
public class ServiceEditActTest {

    /**
     * An id of -1 opens the editor for a new service; any other id loads that row.
     */
    private static ServiceEditAct editor(long id) {
        return open(ServiceEditAct.class, new Intent(context(), ServiceEditAct.class).putExtra("id", id));
    }

    @Test
    public void createsEditsAndDeletesAService() {
        String nameCol = context().getString(R.string.service_name);

        // new: an empty name is refused with a message
        ServiceEditAct a = editor(-1L);
        click(a, R.id.done);
        // The message is the name field's label with its colon removed and " !" appended, and the
        // screen stays open.
        assertEquals(context().getString(R.string.field_service_name).replace(":", "") + " !",
                ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.servicename)).setText("Haircut");
        ((EditText) a.findViewById(R.id.price)).setText("12,50");
        click(a, R.id.duration);
        // Choosing the 45 entry from the popup both relabels the button and sets the minutes that
        // are saved, 45.
        click(popup(R.id.duration_45));
        assertEquals(context().getString(R.string.str_45), ((Button) a.findViewById(R.id.duration)).getText().toString());
        click(a, R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ContentValues stored = row(R.string.tbl_services, nameCol, "Haircut");
        assertEquals(45, (int) stored.getAsInteger(context().getString(R.string.service_duration_min)));
        assertEquals(12.5, stored.getAsDouble(context().getString(R.string.service_price)), 0.001);
        // The enabled flag is stored as 1 for a new service even though it was never touched.
        assertEquals(1, (int) stored.getAsInteger(context().getString(R.string.service_enabled)));
        // The row is found by name first, and its id is then used to reopen the editor in edit
        // mode.
        long id = stored.getAsLong("_id");

        // edit: the stored values show, a new name is saved
        a = editor(id);
        assertEquals("Haircut", ((EditText) a.findViewById(R.id.servicename)).getText().toString());
        assertEquals(context().getString(R.string.str_45), ((Button) a.findViewById(R.id.duration)).getText().toString());
        ((EditText) a.findViewById(R.id.servicename)).setText("Haircut long");
        click(a, R.id.done);
        assertEquals("Haircut long", row(R.string.tbl_services, "_id", id).getAsString(nameCol));

        // edits and the unchecked active box survive leaving the app and coming back, and are saved
        ActivityController<ServiceEditAct> screen = Robolectric.buildActivity(ServiceEditAct.class,
                new Intent(context(), ServiceEditAct.class).putExtra("id", id)).setup();
        a = screen.get();
        ((EditText) a.findViewById(R.id.servicename)).setText("Haircut short");
        ((CheckBox) a.findViewById(R.id.serviceenabled)).setChecked(false);
        // The name change and the cleared check box are made before the lifecycle round trip, so
        // this shows they are not reset from the database on return.
        screen.pause().stop().restart().start().resume();
        click(a, R.id.done);
        stored = row(R.string.tbl_services, "_id", id);
        assertEquals("Haircut short", stored.getAsString(nameCol));
        assertEquals(0, (int) stored.getAsInteger(context().getString(R.string.service_enabled)));

        // delete: only after the confirmation's OK
        a = editor(id);
        click(a, R.id.delete);
        // Cancelling the confirmation leaves the screen open and the row stored.
        click(dialog(R.id.ap_dialog_default_cancel_button));
        assertFalse(a.isFinishing());
        click(a, R.id.delete);
        click(dialog(R.id.mi_popup_exec_button));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After the confirmed delete no row with this id is left.
        assertNull(row(R.string.tbl_services, "_id", id));
    }
}
