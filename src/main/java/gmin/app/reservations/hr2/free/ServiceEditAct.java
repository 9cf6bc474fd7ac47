/*
 * Edits one service record or creates a new one, chosen by the "id" extra, where -1 means new.
 * onCreate wires the duration picker and the done, delete and cancel buttons, and onStart fills
 * the fields from the database once through loadService. The chosen duration lives in
 * durationMinutes, set by durationCallback or from the loaded record, and updateDurationLabel
 * mirrors it on the button. Done validates and saves through onActionClick, and a confirmed delete
 * goes through deleteCallback; both close the screen with RESULT_OK.
 */
package gmin.app.reservations.hr2.free;

import app.db.ActionSheet;
import app.db.AdHelper;
import app.db.ConfirmDialogs;
import app.db.AppDatabaseHelper;
import app.db.ServiceDao;
import app.db.SettingsManager;
import app.db.ViewStyler;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public class ServiceEditAct extends ComponentActivity {

    /**
     * Set to this in the constructor and used wherever a Context or the activity is needed,
     * including inside the anonymous callbacks.
     */
    ComponentActivity activity;

    private AppDatabaseHelper database;
    private AdHelper adHelper;
    /**
     * Record id from the intent; -1 makes save insert a new record and hides the delete button.
     */
    private long serviceId = -1;
    /**
     * Stays -1 until a duration is picked or loaded, and save refuses to go on while it is -1.
     */
    private int durationMinutes = -1; // invalid value
    /**
     * Set once loadService has run; a freshly created instance starts with false.
     */
    private boolean loaded = false;

    public ServiceEditAct (){
        this.activity = this;
    }

    /**
     * Re-applies the footer adjustment after a configuration change, as onCreate does right after
     * setContentView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewStyler.adjustView(activity, R.id.btFooter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStyler.applyTheme(activity);

        // requestWindowFeature must come before setContentView; Android throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_service_edit);

        ViewStyler.adjustView(activity, R.id.btFooter);
        database = new AppDatabaseHelper(getApplicationContext());

        serviceId = getIntent().getLongExtra("id", -1);

        ((Button) findViewById(R.id.duration)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shows the duration choices; the selected item's id arrives as msg.arg1 in
                // durationCallback.
                ActionSheet.show (
                        activity,
                        view,

                        activity.getString(R.string.service_time_req)
                        ,

                        ActionSheet.durationItems
                        ,

                        durationCallback
                );
            }
        });

        ((ImageButton) findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick(view.getId());

            }
        });
        // The delete button is wired only for an existing record and hidden otherwise; the
        // deletion itself happens in deleteCallback after the confirm dialog.
        if(serviceId != -1){ // not new
            ((ImageButton) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // confirm
                    ConfirmDialogs.showConfirmDialog(view, "?", "", deleteCallback, false);
                }
            });
        }
        else{
            ((ImageButton) findViewById(R.id.delete)).setVisibility(View.GONE);
        }

        ((ImageButton)  findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        setResult(RESULT_CANCELED);
                        finish();
            }
        });

        adHelper = new AdHelper();
        adHelper.initialize(activity);
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        if (database != null) { database.close(); }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Fills the fields on the first start only, so a return to this screen keeps the user's
        // unsaved edits.
        if (!loaded) {
            loadService();
            loaded = true;
        }
    }
    /**
     * Delete removes the record; done validates, builds the values and then inserts or updates.
     * Both end with RESULT_OK and finish, while a failed check returns early and keeps the screen
     * open. Any other id reaches the same RESULT_OK finish without writing anything.
     */
    private  void onActionClick (int id){
        ContentValues serviceValues;
        serviceValues = new ContentValues();

        if (id == R.id.delete) {
            ServiceDao.delete(serviceId, activity, database);
        }
        else {
            if (id == R.id.done) {
                // The name is checked first, then the duration; each message reuses the field
                // label with its colons removed, followed by " !".
                if (((EditText) findViewById(R.id.servicename)).getText().toString() == null || ((EditText) findViewById(R.id.servicename)).getText().toString().isEmpty()) {
                    ViewStyler.showMessage(activity, getString(R.string.field_service_name).replace(":", "") + " !");
                    return;
                }
                else if(durationMinutes == -1){
                    ViewStyler.showMessage(activity, getString(R.string.service_time_req).replace(":", "") + " !");
                    return;
                }
                serviceValues.put(getResources().getString(R.string.service_name), ((EditText) findViewById(R.id.servicename)).getText().toString().trim());
                serviceValues.put(getResources().getString(R.string.service_description), ((EditText) findViewById(R.id.description)).getText().toString().trim());

                serviceValues.put(getResources().getString(R.string.service_duration_min), durationMinutes);
                serviceValues.put(getResources().getString(R.string.service_enabled), ((CheckBox) findViewById(R.id.serviceenabled)).isChecked() ? 1 : 0);
                // Price defaults to 0.0 when the field is empty. A comma is read as the decimal
                // point, so "12,5" saves 12.5, and text that still fails to parse, such as "abc",
                // saves 0.
                double price=0.0;
                if (((EditText) findViewById(R.id.price)).getText().toString() != null && !((EditText) findViewById(R.id.price)).getText().toString().isEmpty()){
                    try {
                        price = Double.parseDouble(((EditText) findViewById(R.id.price)).getText().toString().replace(",", "."));
                    } catch (Exception ne) {
                        price = 0;
                    }
                }
                serviceValues.put(getResources().getString(R.string.service_price), price);
                if (serviceId == -1) {
                    ServiceDao.insert(serviceValues, activity, database);
                }
                else {
                    ServiceDao.update(serviceId, serviceValues, activity, database);
                }
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * For an existing record, fills every field from ServiceDao.getService and sets
     * durationMinutes; for a new one it only sets the price to "0". A missing or empty record
     * returns at once, which leaves the fields and the currency label untouched.
     */
    private void loadService(){
        if(serviceId != -1) { // not new
            ContentValues serviceValues = ServiceDao.getService(serviceId, activity, database);

            if (serviceValues == null || serviceValues.size() == 0) {
                return;
            }
            ((EditText) findViewById(R.id.servicename)).setText(serviceValues.getAsString(activity.getString(R.string.service_name)));
            ((EditText) findViewById(R.id.description)).setText(serviceValues.getAsString(activity.getString(R.string.service_description)));

            Double price = serviceValues.getAsDouble(activity.getString(R.string.service_price));
            // Whole prices show without decimals and others with two: 12.0 shows "12", 12.5 shows
            // "12.50". String.format uses the default locale, so the separator may be a comma,
            // which onActionClick turns back into a point on save.
            String format = (price % 1 != 0) ? "%.2f" : "%.0f";

            ((EditText) findViewById(R.id.price)).setText(
                    String.format(format, serviceValues.getAsDouble(activity.getString(R.string.service_price)))
            );

            // Any stored value other than 0 counts as enabled, matching the 1 or 0 written on
            // save.
            if (serviceValues.getAsInteger(activity.getString(R.string.service_enabled)) == 0) {
                ((CheckBox) findViewById(R.id.serviceenabled)).setChecked(false);
            }
            else {
                ((CheckBox) findViewById(R.id.serviceenabled)).setChecked(true);
            }
            // The stored duration is used only when none has been chosen yet.
            if (durationMinutes == -1) {
                durationMinutes = serviceValues.getAsInteger(activity.getString(R.string.service_duration_min));
            }
            updateDurationLabel();
        }
        else{
            ((EditText) findViewById(R.id.price)).setText("0");  // default price
        }

        // Takes the first token of the currency setting, split at a comma or space, and prefixes a
        // space for display: "EUR, €" gives " EUR".
        String currency = " " + SettingsManager.getSettingValue(activity, activity.getString(R.string.default_localcurrency)).trim().split("[,\\ ]")[0];

        if (currency != null && !currency.isEmpty()) {
            ((TextView) findViewById(R.id.currency)).setText(currency);
        }
    }

    /**
     * Maps durationMinutes to its label string and writes it on the duration button. Values
     * without a case, -1 included, leave the button text as it is; the cases match the minutes set
     * in durationCallback.
     */
    private void updateDurationLabel(){
        int labelResId = -1;
        switch (durationMinutes){
            case 5: {
                labelResId = R.string.str_5;
                break;
            }
            case 10: {
                labelResId = R.string.str_10;
                break;
            }
            case 15: {
                labelResId = R.string.str_15;
                break;
            }
            case 20: {
                labelResId = R.string.str_20;
                break;
            }
            case 30: {
                labelResId = R.string.str_30;
                break;
            }
            case 45: {
                labelResId = R.string.str_45;
                break;
            }
            case 60: {
                labelResId = R.string.str_60;
                break;
            }
            case 90: {
                labelResId = R.string.str_90;
                break;
            }
            case 120: {
                labelResId = R.string.str_120;
                break;
            }
            case 150: {
                labelResId = R.string.str_150;
                break;
            }
            case 180: {
                labelResId = R.string.str_180;
                break;
            }
            case 210: {
                labelResId = R.string.str_210;
                break;
            }
            case 240: {
                labelResId = R.string.str_240;
                break;
            }
            case 270: {
                labelResId = R.string.str_270;
                break;
            }
            case 300: {
                labelResId = R.string.str_300;
                break;
            }
            case 360: {
                labelResId = R.string.str_360;
                break;
            }
            case 420: {
                labelResId = R.string.str_420;
                break;
            }
            case 480: {
                labelResId = R.string.str_480;
                break;
            }
            case 600: {
                labelResId = R.string.str_600;
                break;
            }
            case 720: {
                labelResId = R.string.str_720;
                break;
            }
        }
        if (labelResId == -1){
            return;
        }
        ((Button) (activity.findViewById(R.id.duration))).setText(activity.getString(labelResId));
    }

    // Callback for the duration selection
    Handler.Callback durationCallback = new Handler.Callback() {
        // Maps the picked item id in msg.arg1 to minutes and refreshes the label; an unknown id
        // changes nothing. It returns true in every case.
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.duration_5: {
                    durationMinutes = 5;
                    break;
                }
                case R.id.duration_10: {
                    durationMinutes = 10;
                    break;
                }
                case R.id.duration_15: {
                    durationMinutes = 15;
                    break;
                }
                case R.id.duration_20: {
                    durationMinutes = 20;
                    break;
                }
                case R.id.duration_30: {
                    durationMinutes = 30;
                    break;
                }
                case R.id.duration_45: {
                    durationMinutes = 45;
                    break;
                }
                case R.id.duration_60: {
                    durationMinutes = 60;
                    break;
                }
                case R.id.duration_90: {
                    durationMinutes = 90;
                    break;
                }
                case R.id.duration_120: {
                    durationMinutes = 120;
                    break;
                }
                case R.id.duration_150: {
                    durationMinutes = 150;
                    break;
                }
                case R.id.duration_180: {
                    durationMinutes = 180;
                    break;
                }
                case R.id.duration_210: {
                    durationMinutes = 210;
                    break;
                }
                case R.id.duration_240: {
                    durationMinutes = 240;
                    break;
                }
                case R.id.duration_270: {
                    durationMinutes = 270;
                    break;
                }
                case R.id.duration_300: {
                    durationMinutes = 300;
                    break;
                }
                case R.id.duration_360: {
                    durationMinutes = 360;
                    break;
                }
                case R.id.duration_420: {
                    durationMinutes = 420;
                    break;
                }
                case R.id.duration_480: {
                    durationMinutes = 480;
                    break;
                }
                case R.id.duration_600: {
                    durationMinutes = 600;
                    break;
                }
                case R.id.duration_720: {
                    durationMinutes = 720;
                    break;
                }
                default: {
                    return true;
                }
            }
            updateDurationLabel();
            return true;
        }
    };
    // Callback for the delete confirmation
    Handler.Callback deleteCallback = new Handler.Callback() {
        // Proceeds only for the confirm button id in msg.arg1; anything else returns false without
        // deleting. A confirmed delete of an existing record sets RESULT_OK and closes the screen,
        // and false is returned on both paths.
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.mi_popup_exec_button: {
                    break;
                }
                default: {
                    return false;
                }
            }
            if (serviceId !=-1) {
                ServiceDao.delete(serviceId, activity, database);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };
}
