/*
 * Keeps one selected template index that links a radio button, the settings key of its text, and
 * the mode passed to the template editor. Checking a radio button loads that template's text into
 * the editable field, and the text is loaded again after the editor returns. The send buttons
 * first ask SelPersonsAct for recipients. The result handler then sends the field's current text
 * to them, so any edits made in the field are what goes out.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppPermissionChecker;
import app.db.SettingsManager;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * A message to many customers at once: the text starts from one of the three group templates
 * (EditMessageTemplatesAct md 0..2, editable there), the recipients are chosen in SelPersonsAct,
 * and the message goes out as one SMS or one e-mail to all of them.
 */
public class MassMessageActivity2 extends Activity {

    private static final int REQUEST_TEMPLATE = 4101;
    private static final int REQUEST_SMS_RECIPIENTS = 4102;
    private static final int REQUEST_EMAIL_RECIPIENTS = 4103;

    /**
     * TEMPLATE_BUTTONS and TEMPLATE_KEYS are parallel arrays: index i holds the radio button and
     * the settings key of template i.
     */
    private static final int[] TEMPLATE_BUTTONS = {R.id.mm_template_group, R.id.mm_template_list, R.id.mm_template_selected};
    private static final int[] TEMPLATE_KEYS = {R.string.group_msg_template, R.string.group_msg_template_sel_list,
            R.string.group_msg_template_selected};

    private int template = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_mass_message);

        ((RadioGroup) findViewById(R.id.mm_templates)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id that is not in the array leaves the index unchanged before the text
                // is reloaded.
                for (int i = 0; i < TEMPLATE_BUTTONS.length; i++)
                    if (TEMPLATE_BUTTONS[i] == checkedId)
                        template = i;
                loadTemplate();
            }
        });
        findViewById(R.id.mm_edit_template).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MassMessageActivity2.this, EditMessageTemplatesAct.class);
                // The editor opens with the current index, so it edits the template that is
                // selected now.
                intent.putExtra("md", template);
                startActivityForResult(intent, REQUEST_TEMPLATE);
            }
        });
        findViewById(R.id.mm_send_sms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickRecipients(2, REQUEST_SMS_RECIPIENTS);
            }
        });
        findViewById(R.id.mm_send_email).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickRecipients(1, REQUEST_EMAIL_RECIPIENTS);
            }
        });
        ((RadioGroup) findViewById(R.id.mm_templates)).check(TEMPLATE_BUTTONS[template]);
    }

    private void loadTemplate() {
        String text = SettingsManager.getSettingValue(this, getString(TEMPLATE_KEYS[template]));
        ((EditText) findViewById(R.id.mm_text)).setText(text == null ? "" : text);
    }

    /** SelPersonsAct returns the chosen customers' e-mails (contact type 1) or phones (2). */
    private void pickRecipients(int contactType, int requestCode) {
        Intent intent = new Intent(this, SelPersonsAct.class);
        intent.putExtra("ct", contactType);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, whether it comes from the editor or the
        // recipient picker.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_TEMPLATE) {
            // Reloading reads the template from the settings again and replaces anything typed in
            // the field.
            loadTemplate();
            return;
        }
        String recipients = data == null ? null : data.getStringExtra("iss");
        // Recipients arrive as one comma-separated string. A string that is empty, or holds only
        // commas and spaces, sends nothing.
        if (recipients == null || recipients.replace(",", "").trim().isEmpty())
            return;
        // The message is the field's text at the moment the recipients come back, not the stored
        // template.
        String text = ((EditText) findViewById(R.id.mm_text)).getText().toString();
        if (requestCode == REQUEST_SMS_RECIPIENTS) {
            // Phone numbers are joined with semicolons for the SMS, so 111,222 becomes 111;222.
            // E-mail addresses are passed on with their commas.
            AppPermissionChecker.sendSms(this, recipients.replace(",", ";"), text);
        } else if (requestCode == REQUEST_EMAIL_RECIPIENTS) {
            AppPermissionChecker.sendMessage(this, recipients, text);
        }
    }
}
