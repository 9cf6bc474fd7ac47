/*
 * Edits the text of one timeline entry or creates a new entry. onCreate checks the person id,
 * notes whether an entry id was given and wires the buttons, and each onStart fills the fields
 * through loadEntry. saveEntry checks that something was typed, then updates the existing row or
 * inserts a new one stamped with the current time to the minute, and closes with RESULT_OK.
 * Deletion goes through a confirm dialog whose reply reaches deleteCallback.
 */
package gmin.app.reservations.hr2.free.timeline;

import app.db.AdHelper;
import app.db.AppDatabaseHelper;
import app.db.ConfirmDialogs;
import app.db.DateFormatter;
import app.db.ThemeUtils;
import app.db.TimelineEntries;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

import java.util.Calendar;

/**
 * Creates or edits one timeline entry of person "pi". An "id" extra selects an existing entry;
 * without it a new one is made.
 */
public class ActTimeLineEntryEdit extends Activity {

    private AppDatabaseHelper dbHelper;
    private Activity activity = this;
    private long personId = -1L;
    /**
     * -1 means a new entry; it is changed only when the intent has an "id" extra.
     */
    private long entryId = -1L;
    private AdHelper helper;

    /**
     * Runs on every onStart, so text typed before the activity was stopped is overwritten by the
     * stored values. A new entry shows the current time as its date.
     */
    private void loadEntry (){
        Calendar c = Calendar.getInstance();

        if(this.entryId!=-1L ) {
            ContentValues entryData = TimelineEntries.getEntry(entryId, activity, dbHelper);
            c.setTimeInMillis(entryData.getAsLong(getString(R.string.tb_tmln_dt)));

            ((EditText) findViewById(R.id.timeline_add_info_edt_2)).setText(entryData.getAsString(getString(R.string.tb_tmln_extra2)));
            ((EditText) findViewById(R.id.timeline_add_info_edt)).setText(entryData.getAsString(getString(R.string.tb_tmln_info)));

        }else{
            ((EditText) findViewById(R.id.timeline_add_info_edt_2)).setText("");
            ((EditText) findViewById(R.id.timeline_add_info_edt)).setText("");
        }

        ((TextView) findViewById(R.id.act_timeline_entry_date)).setText(DateFormatter.format(activity, c));
    }

    /**
     * Acts only when v is the OK button; any other view returns true and changes nothing. It
     * returns false only when both fields are empty: "" and "" give length 0 and the screen stays
     * open, while "a" and "" is saved.
     */
    public boolean saveEntry(View v){
        Intent it = new Intent();


        if (v.getId() == R.id.main_btm_opts_btn_ok) {

            ContentValues values = new ContentValues();


            String val = ((EditText) findViewById(R.id.timeline_add_info_edt_2)).getText().toString();
            if(val==null){val="";}
            values.put(getString(R.string.tb_tmln_extra2), val);

            // The first field's length is kept here because val is reused for the second field.
            int length = val.length();
            val = ((EditText) findViewById(R.id.timeline_add_info_edt)).getText().toString();
            if(val==null){val="";}
            values.put(getString(R.string.tb_tmln_info), val);


            if(val.length()+length == 0){
                ThemeUtils.showToast(activity, "?");
                return false;
            }

            values.put(getString(R.string.tb_tmln_info), val);
            values.put(getString(R.string.tb_tmln_pr_id), personId);

            // An update leaves the stored date untouched, since values holds no date column. An
            // insert stamps the current time with seconds and milliseconds set to 0.
            if (this.entryId!=-1L ) {
                TimelineEntries.update(entryId, values, activity, this.dbHelper);

            }else{
                Calendar present = Calendar.getInstance();
                present.set(Calendar.MILLISECOND, 0);
                present.set(Calendar.SECOND, 0);
                values.put(getString(R.string.tb_tmln_dt), present.getTimeInMillis());
                TimelineEntries.insert(values,activity,this.dbHelper);
            }

            // The intent is empty, so the list screen sees no date extras and reloads based on the
            // request code alone.
            setResult(Activity.RESULT_OK, it);

            finish();

        }



        return true;
    }


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);

        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline_addinfo);
        if(getIntent()!=null){
            personId = getIntent().getLongExtra("pi", -1);
        }
        // Without a person id there is nothing to attach the entry to, so the screen closes.
        if(personId == -1L){
            finish();
            return;
        }
        // The delete button is wired only for an existing entry; for a new one it is removed from
        // the bottom bar.
        if (getIntent()!=null && getIntent().hasExtra("id")) {
            entryId = getIntent().getLongExtra("id", -1);
            findViewById(R.id.act_timeline_btn_del ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialogs.showConfirmDialog(v, "?", "", deleteCallback,false);
                }
            });
        }else{
            ((LinearLayout)findViewById(R.id.main_btm_opts)).removeView(findViewById(R.id.act_timeline_btn_del));
        }
        // Created only after the early-finish checks, so onDestroy may find it null.
        dbHelper = new AppDatabaseHelper(activity);

        this.findViewById( R.id.main_btm_opts_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry(v);
            }
        });
        this.findViewById( R.id.act_e_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the OK button view so that saveEntry's id check accepts the call.
                saveEntry(findViewById(R.id.main_btm_opts_btn_ok));
            }
        });


        helper = new AdHelper();
        helper.initialize(this);

    }


    /**
     * Reacts only when msg.arg1 is the dialog's execute-button id; any other reply is ignored. It
     * returns false in every case.
     */
    Handler.Callback deleteCallback= new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            switch (msg.arg1) {
                case R.id.mi_popup_exec_button:
                    if(entryId!=-1L ){
                        TimelineEntries.delete(entryId, activity, dbHelper);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished before the helper was created.
        if(dbHelper!=null){
            dbHelper.close();
        }
    }
    @Override
    protected void onStart(){
        super.onStart();
        loadEntry();


    }
}
