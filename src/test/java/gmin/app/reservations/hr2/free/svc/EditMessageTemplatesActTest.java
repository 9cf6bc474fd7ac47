/*
 * Runs every message template through the list screen and the template editor. Each list button
 * must start the editor with its index under "md". The editor must show the matching title and the
 * settings value stored under the matching key, and on save it writes the text with inserted
 * tokens back to that key. Back must finish with a cancelled result and leave the stored value
 * unchanged. The three arrays run in parallel by that index, so a template added to one array must
 * go into the others at the same position.
 */
package gmin.app.reservations.hr2.free.svc;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.EditMessageTemplatesAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.msgtpl.ActMsgTemplates;

@RunWith(RobolectricTestRunner.class)
public class EditMessageTemplatesActTest {

    /**
     * Settings keys by index; entry 3 is the one the back-button check reads.
     */
    private static final int[] KEYS = {R.string.group_msg_template, R.string.group_msg_template_sel_list,
            R.string.group_msg_template_selected, R.string.contact_sms_template, R.string.reservation_added_template};
    private static final int[] TITLES = {R.string.group_msg_template_label, R.string.group_msg_template_marked_label,
            R.string.group_msg_template_selected_label, R.string.contact_sms_template_label,
            R.string.reservation_added_template_label};
    private static final int[] BUTTONS = {R.id.msgTemplateGroup, R.id.msgTemplateSelList, R.id.msgTemplateSelected,
            R.id.msgTemplateContactSms, R.id.msgTemplateReservationAdded};

    /**
     * Reads the current settings value for template index md, used both as the expected loaded
     * text and as the saved result.
     */
    private static String stored(int md) {
        return SettingsManager.getSettingValue(context(), context().getString(KEYS[md]));
    }

    @Test
    public void eachTemplateLoadsTakesTokensAndSavesOrIsLeftByBack() {
        ActMsgTemplates list = Robolectric.buildActivity(ActMsgTemplates.class).setup().get();
        for (int md = 0; md < 5; md++) {
            click(list, BUTTONS[md]);
            Intent started = shadowOf(list).getNextStartedActivity();
            assertEquals(md, started.getIntExtra("md", -1));

            EditMessageTemplatesAct a = open(EditMessageTemplatesAct.class, started);
            assertEquals(context().getString(TITLES[md]), ((TextView) a.findViewById(R.id.textViewTitle)).getText().toString());
            EditText text = a.findViewById(R.id.editTextMsgTemplate);
            assertEquals(stored(md), text.getText().toString());
            // Row TR1 is hidden only for the first template, index 0, and shown for the other
            // four.
            assertEquals(md == 0 ? View.GONE : View.VISIBLE, a.findViewById(R.id.TR1).getVisibility());

            text.setText("Hello");
            // The cursor is placed after the five letters of "Hello", so the tokens are inserted
            // at the end of the text.
            text.setSelection(5);
            click(a, R.id.button_insert_name);
            click(a, R.id.button_insert_time);
            click(a, R.id.button_save);
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // The expected value shows the spacing the two insert buttons add: "Hello", one space,
            // the name token, two spaces, then the time-of-day token.
            assertEquals("Hello " + context().getString(R.string.token_name) + "  "
                    + context().getString(R.string.token_time_of_day), stored(md));
        }

        // The loop has already saved "Hello …" for index 3, so that is the value back must leave
        // in place.
        EditMessageTemplatesAct a = open(EditMessageTemplatesAct.class,
                new Intent(context(), EditMessageTemplatesAct.class).putExtra("md", 3));
        ((EditText) a.findViewById(R.id.editTextMsgTemplate)).setText("changed");
        click(a, R.id.button_back);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(stored(3).startsWith("Hello "));
    }
}
