/*
 * Shows one button per message template. Each button opens EditMessageTemplatesAct with the
 * template type in "md". A button's position in TEMPLATE_BUTTONS is the "md" value it sends, so
 * the array order defines the mapping. The screen expects no result back and only closes through
 * its back button.
 */
package gmin.app.reservations.hr2.free.msgtpl;

import app.db.ThemeUtils;
import gmin.app.reservations.hr2.free.EditMessageTemplatesAct;
import gmin.app.reservations.hr2.free.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;

/**
 * The message templates, as the settings screen opens them: one button per template, each opening
 * EditMessageTemplatesAct with its "md" (0 group, 1 selected list, 2 selected, 3 contact SMS,
 * 4 reservation added).
 */
public class ActMsgTemplates extends ComponentActivity {

    /**
     * The order matters: index 0 to 4 here are the "md" values 0 to 4 listed above.
     */
    private static final int[] TEMPLATE_BUTTONS = {
            R.id.msgTemplateGroup,
            R.id.msgTemplateSelList,
            R.id.msgTemplateSelected,
            R.id.msgTemplateContactSms,
            R.id.msgTemplateReservationAdded,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_msg_templates);

        for (int i = 0; i < TEMPLATE_BUTTONS.length; i++) {
            // Each listener gets its own final copy of the loop index, so every button sends its
            // own type.
            final int templateType = i;
            findViewById(TEMPLATE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), EditMessageTemplatesAct.class);
                    intent.putExtra("md", templateType);
                    // Started without a result; any edits are saved by the template editor itself.
                    startActivity(intent);
                }
            });
        }
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
