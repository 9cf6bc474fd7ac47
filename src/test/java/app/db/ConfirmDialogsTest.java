package app.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import gmin.app.reservations.hr2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the caller's action runs on OK (mi_popup_exec_button) and not on Cancel. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogsTest {

    int actions;

    @Test
    public void okRunsTheActionCancelDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler.Callback caller = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == R.id.mi_popup_exec_button) actions++;
                return true;
            }
        };
        View anchor = new View(activity);

        ConfirmDialogs.showConfirmDialog(anchor, "Delete", "Delete it?", caller, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ap_dialog_default_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, actions);

        ConfirmDialogs.showConfirmDialog(anchor, "Delete", "Delete it?", caller, false);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mi_popup_exec_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions);
    }
}
