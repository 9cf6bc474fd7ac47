/*
 * Lets the user edit one of five stored message templates, chosen by the "md" extra from 0 to 4,
 * each kept under its own SettingsManager key. onCreate loads the stored text into the edit field
 * and sets the screen title for the type. It also wires buttons that insert placeholder tokens at
 * the cursor. Save writes the trimmed text back under the same key, sets RESULT_OK and closes;
 * Back sets RESULT_CANCELED and closes. Type 0 hides rows TR1 and TR2 and gets no day or date
 * token buttons.
 */
package gmin.app.reservations.hr2.free;

import app.db.AdHelper;
import app.db.SettingsManager;
import app.db.ViewStyler;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

public class EditMessageTemplatesAct extends ComponentActivity {

    ComponentActivity activity = this;
    /**
     * Created only once a type is known. The load at the end of onCreate and the save handler both
     * use it.
     */
    private SettingsManager templateStore = null;
    private AdHelper adHelper;
    /**
     * A value from 0 to 4 picks the settings key for the save handler and the initial load, and it
     * picks the title. It is -1 when the extra is absent.
     */
    private int templateType;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewStyler.applyWindowTheme(activity, R.id.root_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStyler.applyBaseTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_msg_templates);

        ViewStyler.applyWindowTheme(activity, R.id.root_layout);

        templateType = getIntent().getIntExtra("md", -1);

        // With no type, setup stops after theming: no button has a handler and the field stays
        // empty.
        if (templateType == -1) {
            return;
        }

        templateStore = new SettingsManager(activity);

        // Save button
        findViewById(R.id.button_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty text saves nothing and keeps the screen open. The check runs
                        // before trimming, so text made only of spaces passes and is stored as an
                        // empty string.
                        if (((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString() == null || ((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString().isEmpty()) {
                            return;
                        }

                        // The result is set before the write. A type outside 0 to 4 gets RESULT_OK
                        // but matches no branch, so nothing is stored and the screen stays open.
                        setResult(Activity.RESULT_OK);

                        // Keys by type: 2 group_msg_template_selected, 0 group_msg_template, 1
                        // group_msg_template_sel_list, 3 contact_sms_template and 4
                        // reservation_added_template. The load at the end of onCreate uses the
                        // same mapping.
                        if (templateType == 2) {
                            templateStore.setValue(activity.getString(R.string.group_msg_template_selected), ((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString().trim());
                            finish();
                        } else if (templateType == 0) {
                            templateStore.setValue(activity.getString(R.string.group_msg_template), ((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString().trim());
                            finish();
                        } else if (templateType == 1) {
                            templateStore.setValue(activity.getString(R.string.group_msg_template_sel_list), ((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString().trim());
                            finish();
                        } else if (templateType == 3) {
                            templateStore.setValue(activity.getString(R.string.contact_sms_template), ((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString().trim());
                            finish();
                        } else if (templateType == 4) {
                            templateStore.setValue(activity.getString(R.string.reservation_added_template), ((EditText) findViewById(R.id.editTextMsgTemplate)).getText().toString().trim());
                            finish();
                        }
                    }
                }
        );

        // Cancel button
        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The canceled result lets the caller tell Back apart from a save.
                        setResult(Activity.RESULT_CANCELED);

                        finish();
                    }
                }
        );

        // Each type gets its own title. Only type 0 also hides rows TR1 and TR2; the other types
        // keep the layout as inflated.
        if (templateType == 2) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(activity.getString(R.string.group_msg_template_selected_label));
        } else if (templateType == 0) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(activity.getString(R.string.group_msg_template_label));
            ((TableRow) findViewById(R.id.TR1)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.TR2)).setVisibility(View.GONE);
        } else if (templateType == 1) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(activity.getString(R.string.group_msg_template_marked_label));
        } else if (templateType == 3) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(activity.getString(R.string.contact_sms_template_label));
        } else if (templateType == 4) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(activity.getString(R.string.reservation_added_template_label));
        }

        // insert podatak o imenu
        findViewById(R.id.button_insert_name).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inserts the name token with one space on each side at the selection
                        // start, keeping it apart from neighbouring words. When text is selected,
                        // the token goes in front of the selection.
                        Editable editable = ((EditText) findViewById(R.id.editTextMsgTemplate)).getText();
                        editable.insert(((EditText) findViewById(R.id.editTextMsgTemplate)).getSelectionStart(), " " + activity.getString(R.string.token_name) + " ");
                    }
                }
        );

        // insert podatak o rezervaciji
        findViewById(R.id.button_insert_reservation_data).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same insertion as the name token, using the reservation details token.
                        Editable editable = ((EditText) findViewById(R.id.editTextMsgTemplate)).getText();
                        editable.insert(((EditText) findViewById(R.id.editTextMsgTemplate)).getSelectionStart(), " " + activity.getString(R.string.token_reservation_details) + " ");
                    }
                }
        );

        // insert dan i datum
        if (templateType != 0) {
            // The day-of-week and date tokens are wired only for types other than 0.
            findViewById(R.id.button_insert_day).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Editable editable = ((EditText) findViewById(R.id.editTextMsgTemplate)).getText();
                            editable.insert(((EditText) findViewById(R.id.editTextMsgTemplate)).getSelectionStart(), " " + activity.getString(R.string.token_day_of_week) + " ");
                        }
                    }
            );
            findViewById(R.id.button_insert_date).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Editable editable = ((EditText) findViewById(R.id.editTextMsgTemplate)).getText();
                            editable.insert(((EditText) findViewById(R.id.editTextMsgTemplate)).getSelectionStart(), " " + activity.getString(R.string.token_date) + " ");
                        }
                    }
            );
        }

        // insert vrijeme
        findViewById(R.id.button_insert_time).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Editable editable = ((EditText) findViewById(R.id.editTextMsgTemplate)).getText();
                        // The time-of-day token is available to every type, including 0.
                        editable.insert(((EditText) findViewById(R.id.editTextMsgTemplate)).getSelectionStart(), " " + activity.getString(R.string.token_time_of_day) + " ");
                    }
                }
        );

        // Stays empty for a type outside 0 to 4, so the field starts blank.
        String val = "";

        if (templateType == 2) {
            val = templateStore.getValue(activity.getString(R.string.group_msg_template_selected));
        } else if (templateType == 0) {
            val = templateStore.getValue(activity.getString(R.string.group_msg_template));
        } else if (templateType == 1) {
            val = templateStore.getValue(activity.getString(R.string.group_msg_template_sel_list));
        } else if (templateType == 3) {
            val = templateStore.getValue(activity.getString(R.string.contact_sms_template));
        } else if (templateType == 4) {
            val = templateStore.getValue(activity.getString(R.string.reservation_added_template));
        }

        ((EditText) findViewById(R.id.editTextMsgTemplate)).setText(val);

        adHelper = new AdHelper();
        adHelper.initialize(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
