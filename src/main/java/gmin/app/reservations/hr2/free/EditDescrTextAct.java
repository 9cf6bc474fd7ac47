package gmin.app.reservations.hr2.free;

import app.db.AdHelper;
import app.db.AppDatabaseHelper;
import app.db.NoteStore;
import app.db.ViewStyler;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Edits the title and body of one stored record. Extras: "tl" is the screen title, "rid" the row
 * id, "tn" the record type, and "dcn1" and "dcn2" the title and body column names. Loading and
 * saving happen only when the type equals the text_notes string. Without a row id the body starts
 * with the text "t", and save returns it (see saveAndFinish).
 */
public class EditDescrTextAct extends ComponentActivity {

    ComponentActivity activity = this;
    private long rowId;
    private AppDatabaseHelper dbHelper;
    private String recordType;
    private String titleColumn;
    private String bodyColumn;
    private AdHelper adHelper;
    private boolean loaded = false;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplied here because the activity is kept alive through this change instead of being
        // recreated.
        ViewStyler.applyWindowTheme(activity, R.id.root_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStyler.applyBaseTheme(activity);

        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_descr_text);

        ViewStyler.applyWindowTheme(activity, R.id.root_layout);

        TextView textView = (TextView) findViewById(R.id.textViewTitle);
        textView.setText(getIntent().getStringExtra("tl"));

        dbHelper = new AppDatabaseHelper(getApplicationContext());

        // -1 when absent. Then nothing is loaded, and saving returns the body text under "t" with
        // its column name under "dcn".
        rowId = getIntent().getLongExtra("rid", -1);
        recordType = getIntent().getStringExtra("tn");

        titleColumn = getIntent().getStringExtra("dcn1");
        bodyColumn = getIntent().getStringExtra("dcn2");
        ((EditText) findViewById(R.id.edit_text_body)).setText(getIntent().getStringExtra("t"));

        // ubaci separator u body
        findViewById(R.id.button_add_separator_title).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText) findViewById(R.id.edit_text_body)).append("\n------\n");
                    }
                }
        );

        // ubaci datum i vrijeme u title
        findViewById(R.id.button_add_date_time_title).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Date and time follow the device's locale and its 12/24-hour setting.
                        String date = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext()).format(new Date());

                        String time = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext()).format(new Date());

                        ((EditText) findViewById(R.id.edit_text_title)).append(" * " + date + "  " + time + " *  ");
                    }
                }
        );

        // ubaci datum i vrijeme u body
        findViewById(R.id.button_add_date_time_body).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String date = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext()).format(new Date());
                        String time = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext()).format(new Date());

                        ((EditText) findViewById(R.id.edit_text_body)).append(" * " + date + "  " + time + " *  ");
                    }
                }
        );

        findViewById(R.id.button_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAndFinish(v);
                    }
                }
        );

        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        adHelper = new AdHelper();
        adHelper.initialize(activity);
    }

    private void saveAndFinish(View view) {
        Intent intent = new Intent();

        if (rowId > -1) {
            // update
            ContentValues cv = new ContentValues();

            // Both fields are trimmed before storing.
            cv.put(titleColumn, ((EditText) findViewById(R.id.edit_text_title)).getText().toString().trim());
            cv.put(bodyColumn, ((EditText) findViewById(R.id.edit_text_body)).getText().toString().trim());

            // "tn" must be present whenever "rid" is, or this call throws.
            if (recordType.equals(getResources().getString(R.string.text_notes))) {
                NoteStore.updateNote(rowId, cv, activity, dbHelper);
            }
        } else {
            intent.putExtra("dcn", bodyColumn);
            intent.putExtra("t", ((EditText) findViewById(R.id.edit_text_body)).getText().toString().trim());
        }
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate did not get this far.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ContentValues cv = null;

        // Loads on the first start only, so coming back to this screen keeps what is in the
        // fields.
        if (rowId > -1 && !loaded) {
            loaded = true;
            // postavi naslov i body

            if (recordType.equals(getResources().getString(R.string.text_notes))) {
                cv = NoteStore.loadNote(rowId, activity, dbHelper);
            }

            if (cv != null) {
                ((EditText) findViewById(R.id.edit_text_title)).setText(cv.getAsString(titleColumn));
                ((EditText) findViewById(R.id.edit_text_body)).setText(cv.getAsString(bodyColumn));
            }
        }
    }
}
