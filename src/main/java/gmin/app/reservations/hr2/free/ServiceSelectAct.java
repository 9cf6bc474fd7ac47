/*
 * Lets the user pick services for a reservation, set a per-service amount and see the total
 * duration and amount, then returns the choice to the caller. onCreate parses the incoming "svi"
 * extra into the static selectedServices list and fills missing prices and all durations from the
 * database. onStart, and each OK result from the edit screen, call rebuildRows, which redraws one
 * row per stored service and restores check states and amounts from that list. Checkbox and amount
 * listeners update the list and call updateTotals, which rescans the checked boxes in panelMain.
 * The done button builds an "id:1:price" string from the same scan and returns it as "svi".
 */
package gmin.app.reservations.hr2.free;

import app.db.AdHelper;
import app.db.AppDatabaseHelper;
import app.db.DateFormatter;
import app.db.IdListParser;
import app.db.PersonRecord;
import app.db.ServiceDao;
import app.db.ServiceItem;
import app.db.ServiceLoader;
import app.db.SettingsManager;
import app.db.ThemeUtils;
import common.SelectedService;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;


public class ServiceSelectAct extends ComponentActivity {

    ComponentActivity activity = this;

    private AppDatabaseHelper dbHelper;
    private SettingsManager settingsManager;
    private AdHelper adHelper;

    // selected services with their duration and price.
    private static ArrayList<SelectedService> selectedServices;
    /**
     * Unit label shown after every amount; it starts as a single space and onCreate replaces it
     * with a space plus the first word of the account_metric setting.
     */
    String measurementUnitShort = " ";

    private int rowHeight = 48;


    /**
     * Checkbox that carries the id of its service, so the scans in createServiceText and
     * updateTotals and the change listener can map a checked box back to a service; the id stays
     * -1 only if the constructor is given -1.
     */
    class ServiceCheckBox extends CheckBox {

        private long id = -1;

        public ServiceCheckBox(Context context, long _id) {
            super(context);
            this.id = _id;
        }

        public long getServiceId(){ return id; }

    }


    /**
     * Horizontal row tagged with a service id; rebuildRows builds each service's bordered,
     * clickable content cell from it.
     */
    private class ServiceRowLayout extends LinearLayout {
        private long id = -1;
        public ServiceRowLayout(Context context, long _id) {
            super(context);
            this.id = _id;
        }
    }


    /**
     * Builds the result string by walking panelMain's row layouts and their direct children,
     * taking each checked ServiceCheckBox in display order and appending "id:1:price" with commas
     * between. The price comes from the matching selectedServices entry, or -1 when none matches.
     * Example: boxes for services 3 (amount 20) and 7 (no entry) checked gives
     * "3:1:20.0,7:1:-1.0". With nothing checked the result is an empty string.
     */
    private String createServiceText () {

        String services = "";

        for(int i = 0; i < ((LinearLayout)findViewById( R.id.panelMain)).getChildCount(); i++) {

            //  if a layout
            if(((LinearLayout)findViewById( R.id.panelMain)).getChildAt(i) instanceof LinearLayout) {

                LinearLayout pElement
                        = (LinearLayout) ((LinearLayout)findViewById(R.id.panelMain)).getChildAt(i);

                // The checkbox is a direct child of each row layout, not of panelMain, so a second
                // loop scans the row's children.
                for(int j = 0; j < pElement.getChildCount(); j++) {

                    //  if a checkbox that is checked
                    if(pElement.getChildAt(j) instanceof ServiceCheckBox &&
                            ((ServiceCheckBox)pElement.getChildAt(j)).isChecked()) {

                        long id = ((ServiceCheckBox)pElement.getChildAt(j)).getServiceId();

                        if(!services.isEmpty()){
                            services = services + ",";
                        }
                        double price = -1;
                        for(SelectedService s : selectedServices){
                            if(s.getId() == id) {
                                price = s.getPrice();
                                break;
                            }
                        }
                        services = services + "" + id + ":1:" + price;
                    }

                }

            }

        }

        return services;
    }

    /**
     * Sends the checked services back with RESULT_OK under the same "svi" key that onCreate reads,
     * then closes the screen.
     */
    private void save_and_return() {

        ContentValues values = new ContentValues();
        values.put(activity.getString(R.string.reservation_svid), createServiceText());

        Intent resultData = new Intent();
        resultData.putExtra("svi", createServiceText());
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * Called on every checkbox change. Checking a service that has no entry in selectedServices
     * adds one built with the constructor values 0 and -1, then reads price and duration from the
     * service record; if that lookup throws, the entry keeps the constructor values. Unchecking
     * removes nothing: the entry and any custom amount stay in the list, and the totals leave it
     * out only because updateTotals counts checked boxes. Totals are refreshed in both cases.
     */
    private void setServiceSelected(long id, boolean selected){

        //
        // a service selected for the first time gets the price and duration of the service.
        //

        if(selected) {
            boolean found = false;
            for (SelectedService s : selectedServices) {
                if (s.getId() == id) {
                    found = true;
                    break;
                }
            }
            if (!found){
                SelectedService service = new SelectedService(id, 0, -1);
                try {
                    service.setPrice(ServiceDao.getService(id, activity, dbHelper)
                            .getAsDouble(getString(R.string.service_eprice)));
                    service.setDuration(ServiceDao.getService(id, activity, dbHelper)
                    .getAsInteger(getString(R.string.service_duration)));
                } catch (Exception ignored){
                }
                selectedServices.add(service);
            }
        }

        updateTotals();

    }

    /**
     * Recomputes the footer from the checked boxes. Minutes are summed from each checked service's
     * selectedServices entry, and an "id:1:price" string like createServiceText's is built, but
     * with price 0 for a box that has no entry. ServiceLoader.loadItems turns that string into
     * items, and the value of the item with the fixed key becomes the total amount; with nothing
     * checked the amount stays empty. Only the text after the first "/" is shown: "x/12,50"
     * displays "12,50", and a value with no "/" shows whole because indexOf returns -1.
     */
    private void updateTotals() {

        ServiceLoader loader = new ServiceLoader();

        //
        // iterate thru the listings
        //
        int totalMinutes = 0;
        String totalAmount = "";
        String services = "";

        for(int i = 0; i < ((LinearLayout)findViewById( R.id.panelMain)).getChildCount(); i++) {
            //  if a layout
            if(((LinearLayout)findViewById( R.id.panelMain)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout pElement
                        = (LinearLayout) ((LinearLayout)findViewById(R.id.panelMain)).getChildAt(i);
                for(int j = 0; j < pElement.getChildCount(); j++) {
                    //  if a checkbox that is checked
                    if(pElement.getChildAt(j) instanceof ServiceCheckBox &&
                            ((ServiceCheckBox)pElement.getChildAt(j)).isChecked()) {
                        long id = ((ServiceCheckBox)pElement.getChildAt(j)).getServiceId();
                        double price = 0;
                        for(SelectedService s : selectedServices){
                            if(s.getId() == id) {
                                totalMinutes = totalMinutes + s.getDuration();
                                price = s.getPrice();
                                break;
                            }
                        }
                        if(!services.isEmpty()){
                            services = services + ",";
                        }
                        services = services + "" + id + ":1:" + price;
                    }
                }
            }
        }

        //
        // calculate total costs.
        //
        if (!services.isEmpty()) {
            ArrayList<ServiceItem> items = loader.loadItems(activity,
                    dbHelper, services);

            for (ServiceItem i : items) {

                // No break follows a match, so if several items carry this key the last one
                // supplies the total.
                if(i.getKey().equals("S00R00U00N")) {

                    totalAmount = i.getValue();

                }

            }
        }

        //
        // set info fields: total duration, total amount (the part after "/").
        //
        ((TextView) findViewById(R.id.servicesTotalDuration))
                .setText(DateFormatter.formatDuration(activity, totalMinutes));
        ((TextView) findViewById(R.id.servicesTotalAmount))
                .setText(totalAmount.substring(totalAmount.indexOf("/") + 1));

    }

    /**
     * Clears panelMain and panelRight and adds one row per service from ServiceDao.getServices: an
     * outer row holding the selection checkbox and a clickable content cell with name, duration,
     * editable amount, unit and a one-pixel checkbox. Check states and amounts come from
     * selectedServices, so rebuilding after an edit keeps the user's choices. It ends with
     * updateTotals because the totals are read from the new views.
     */
    private void rebuildRows(){

        //
        // set layout parameters for added elements.
        //

        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(0, 0,
                0,
                0);
        cellParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams cellParamsName = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        cellParamsName.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_small),
                getResources().getDimensionPixelSize(R.dimen.padding_mediun)*2,
                getResources().getDimensionPixelSize(R.dimen.padding_small),
                getResources().getDimensionPixelSize(R.dimen.padding_mediun)*2)
        ;
        cellParamsName.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams cellParamsChbox = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellParamsChbox.gravity = Gravity.CENTER_VERTICAL;
        cellParamsChbox.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.padding_checkbox)*1.3f), 0,
                (int)(getResources().getDimensionPixelSize(R.dimen.padding_checkbox)*1.3f), 0);

        LinearLayout.LayoutParams cellParamsEmpty = new LinearLayout.LayoutParams
                (1, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellParamsEmpty.setMargins(0, 0, 0, 0);
        cellParamsEmpty.gravity = Gravity.CENTER_VERTICAL;

        //
        // remove all existing elements.
        //
        ((LinearLayout)findViewById(R.id.panelRight)).removeAllViews();
        ((LinearLayout)findViewById(R.id.panelMain)).removeAllViews();

        // One resolved drawable is shared by both checkboxes of every row.
        int checkboxDrawable = ThemeUtils.resolveResourceId(activity, R.attr.checkDrawableSelectable);

        //
        // add listing elements.
        //
        for (PersonRecord rec :
                ServiceDao.getServices(activity, dbHelper)) {

            final PersonRecord precord = rec;

            final ServiceCheckBox rb = new ServiceCheckBox(activity, precord.getId());
            rb.setButtonDrawable(checkboxDrawable);
            rb.setPadding(0,0,0,0);
            // The checked state is restored before the change listener is attached, so restoring
            // it does not run setServiceSelected.
            for(SelectedService service : selectedServices){
                if(service.getId() == precord.getId()) {
                    //
                    // service is already selected.
                    //
                    rb.setChecked(true);
                    break;
                }
            }

            // Inactive services are shown unchecked and cannot be toggled; this also runs before
            // the listener is attached, so it does not touch selectedServices.
            if(precord.getValues()
                    .getAsInteger(getString(R.string.service_active)) == 0
                    /* not active */) {
                rb.setChecked(false);
                rb.setEnabled(false);
            }


            // Every later toggle goes through setServiceSelected, which also refreshes the totals.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    ServiceCheckBox entryCheckbox = (ServiceCheckBox) compoundButton;
                    setServiceSelected(entryCheckbox.getServiceId(), b);

                }
            });


            // button element
            final CheckBox cb = new CheckBox(activity);

            cb.setButtonDrawable(checkboxDrawable);
            cb.setMaxWidth(1);
            cb.setPadding(0,0,0,0);

            // name element
            final TextView serviceName = new TextView(activity);
            ThemeUtils.applyTextAppearance(activity, serviceName, R.style.TextMedium);
            serviceName.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textServiceNameActive));
            if(precord.getValues()
                    .getAsInteger(getString(R.string.service_active)) == 0
                    /* not active */) {
                serviceName.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textServiceNameInactive));
            }
            serviceName.setSingleLine();
            serviceName.setText(precord.getValues()
                    .getAsString(getString(R.string.service_name)));

            // duration element
            int durationMinutes = precord.getValues()
                    .getAsInteger(getString(R.string.service_duration));
            // The stored duration is overwritten from the record on each rebuild, so a duration
            // changed in the edit screen reaches the totals.
            for(int i = 0; i < selectedServices.size(); i++){
                if(selectedServices.get(i).getId() == precord.getId()) {
                    selectedServices.get(i).setDuration(durationMinutes);
                    break;
                }
            }
            // Example: 95 minutes gives hours 1 and minutes 35, so the text is "1" plus
            // shortDuration1, two spaces, "35 " and shortDuration2; 60 gives only the hours part,
            // and 0 gives an empty string.
            int hours = durationMinutes / 60;
            int minutes = durationMinutes % 60;
            String hoursMinutes = "";
            if(hours > 0){
                hoursMinutes = "" + hours + "" + getString(R.string.shortDuration1);
            }
            if(minutes > 0){
                if(!hoursMinutes.isEmpty()) {
                    hoursMinutes = hoursMinutes + " ";
                }
                hoursMinutes = hoursMinutes + " " + minutes +
                        " " + getString(R.string.shortDuration2);
            }

            // duration element
            final TextView duration = new TextView(activity);
            ThemeUtils.applyTextAppearance(activity, duration, R.style.TextMedium);
            duration.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textServiceDurationActive));

            duration.setSingleLine();
            duration.setText("  " + hoursMinutes + "  ");

            //
            // service amount: the custom one if set, otherwise the price of the service.
            // whole amounts are shown without decimals.
            //
            double amount = -1;
            // When the service has no entry, or its entry still holds -1, the record's eprice is
            // shown instead.
            for(SelectedService s : selectedServices){
                if(s.getId() == precord.getId()) {
                    amount = s.getPrice();
                    break;
                }
            }
            if(amount == -1) {
                amount = precord.getValues()
                        .getAsDouble(getString(R.string.service_eprice));
            }
            String amountformat = "%.2f";
            // Whole amounts drop the decimals: 25.0 shows as "25", 25.5 as "25.50".
            if(amount % 1 == 0){
                amountformat = "%.0f";
            }

            final EditText amountText = new EditText(activity);
            amountText.setBackgroundResource(
                    ThemeUtils.resolveResourceId(activity, R.attr.frameEditText)
            );
            ThemeUtils.applyTextAppearance(activity, amountText, R.style.TextMedium);
            amountText.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textServiceAmountActive));

            amountText.setSingleLine();
            amountText.setText("  " +
                    String.format(amountformat, amount));


            // Amounts that differ from the record's eprice get the modified colour. If the record
            // has no eprice, getAsDouble returns null and unboxing it throws; the catch then keeps
            // the colour set above.
            try {
                if(amount != precord.getValues().getAsDouble(getString(R.string.service_eprice))){
                    amountText.setTextColor(
                            ThemeUtils.resolveColor(activity, R.attr.textServiceAmountModified)
                    );
                } else {
                    amountText.setTextColor(
                            ThemeUtils.resolveColor(activity, R.attr.textServiceAmountActive)
                    );
                }
            } catch (Exception e) {

            }

            amountText.setMinEms(3);
            amountText.setGravity(Gravity.CENTER);
            amountText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            amountText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // Recolours on each edit by comparing the typed value, with ',' read as '.',
                // against the record's eprice; text that does not parse, such as an empty field,
                // leaves the colour unchanged.
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {

                        double am = Double.parseDouble(s.toString().replace(",", "."));
                        if(am != precord.getValues().getAsDouble(activity.getString(R.string.service_eprice))) {
                            amountText.setTextColor(
                                    ThemeUtils.resolveColor(activity, R.attr.textServiceAmountModified)
                            );
                        } else {
                            amountText.setTextColor(
                                    ThemeUtils.resolveColor(activity, R.attr.textServiceAmountActive)
                            );
                        }

                    } catch (Exception e) {

                    }

                }

                // Stores the parsed amount as the custom price of this service's selectedServices
                // entry and refreshes the totals. Nothing is stored when the service has no entry
                // or when the text does not parse.
                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        double am = Double.parseDouble(s.toString().replace(",", "."));

                        for(int i = 0; i < selectedServices.size(); i++){
                            if(selectedServices.get(i).getId() == precord.getId()) {
                                selectedServices.get(i).setPrice(am);
                                break;
                            }
                        }

                        updateTotals();

                    } catch (Exception e) {

                    }

                }
            });

            //
            // when the field loses focus, show '.' as ','.
            //
            amountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Replacing the text fires the watcher again, which maps ',' back to '.', so
                    // the stored price does not change: "12.5" is shown as "12,5" and still parses
                    // to 12.5.
                    if(!hasFocus) {

                        amountText.setText(amountText.getText().toString().replace(".", ","));
                    }

                }
            });

            // unit element
            final TextView unit = new TextView(activity);
            ThemeUtils.applyTextAppearance(activity, unit, R.style.TextMedium);
            unit.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textServiceAmountActive));

            unit.setSingleLine();
            unit.setText(measurementUnitShort);


            //
            // create layout elements.
            //

            final ServiceRowLayout service = new ServiceRowLayout(this, precord.getId());
            service.setOrientation(LinearLayout.HORIZONTAL);
            service.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            service.setPadding(0, 0, 0,0);

            // Content cell: a bordered panel holding the name, duration, amount and unit with the
            // same margins, then a one-pixel checkbox.
            final ServiceRowLayout content = new ServiceRowLayout(this, precord.getId());
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            content.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.padding_small),
                    0
            );
            content.setBackgroundResource(R.drawable.frame_panel);

            content.addView(serviceName, cellParamsName);
            content.addView(duration, cellParamsName);
            content.addView(amountText, cellParamsName);
            content.addView(unit, cellParamsName);
            content.addView(cb, cellParamsEmpty);

            //
            // check box located outside of the selectable cell.
            //
            final LinearLayout entry = new LinearLayout(activity);
            entry.setOrientation(LinearLayout.HORIZONTAL);
            entry.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            // This nesting is what the scans rely on: the ServiceCheckBox is added directly to the
            // entry, and the entry is a direct child of panelMain.
            entry.addView(rb, cellParamsChbox);
            entry.addView(content, cellParams);
            ((LinearLayout) findViewById(R.id.panelMain)).addView(entry, cellParams);

            //
            // listener for the service entry: edit the service.
            //
            content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Tapping the content cell opens the edit screen for this service; an OK
                    // result rebuilds the rows through onActivityResult.
                    Intent intent = new Intent(activity, ServiceEditAct.class);
                    intent.putExtra("id",
                            precord.getId());
                    startActivityForResult(intent, 20392);

                }
            });

        }

        //
        // display sum service amount and duration.
        //
        updateTotals();

    }

    /**
     * Rows are rebuilt each time the activity becomes visible. This runs after onCreate has filled
     * selectedServices and the unit label, both of which rebuildRows reads.
     */
    protected void onStart () {
        super.onStart();

        //
        // add listing elements.
        //
        rebuildRows();

    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes the helper created in onCreate.
     */
    protected void onDestroy() {
        // Close the database
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }


    protected void onResume() {
        super.onResume();
    }


    /**
     * Order matters: the database helper must exist before the incoming list is completed from
     * service records, and the list and unit label must be ready before onStart runs rebuildRows.
     * The static selectedServices is replaced on every create, from the "svi" extra when it is
     * present and non-empty, otherwise with an empty list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // theme, features, layout.
        //
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_service_select);
        ThemeUtils.setupNavigator(activity, R.id.navigator);


        dbHelper = new AppDatabaseHelper (getApplicationContext());
        settingsManager = new SettingsManager(getApplicationContext());

        if(getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty()) {
            selectedServices = IdListParser.
                    parseServices(getIntent().getStringExtra("svi"));
            for(int i = 0; i < selectedServices.size(); i++){
                // A failed lookup is ignored and leaves -1, which rebuildRows later replaces with
                // the record's eprice for display.
                if(selectedServices.get(i).getPrice() == -1){
                    //
                    // no custom price set: take the price of the service.
                    //
                    try {
                        selectedServices.get(i).setPrice(
                                ServiceDao.getService(selectedServices.get(i).getId(), activity, dbHelper)
                                        .getAsDouble(getString(R.string.service_eprice))
                        );
                    } catch (Exception e) {

                    }
                }

                // Durations are always reloaded from the record, whatever the extra held; lookup
                // failures are ignored.
                try {
                    selectedServices.get(i).setDuration(
                            ServiceDao.getService(selectedServices.get(i).getId(), activity, dbHelper)
                                    .getAsInteger(getString(R.string.service_duration))
                    );
                } catch (Exception e) {

                }

            }
        } else {
            selectedServices = new ArrayList<>();
        }

        //
        // short unit label: the first word of the setting value.
        //
        measurementUnitShort = " " + (SettingsManager.getSettingValue(activity,
                        activity.getString(R.string.account_metric)
        )).trim().split("[,\\ ]")[0];


        //
        // new listing entry
        //
        findViewById(R.id.newListingEntry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Id -1 opens the edit screen for a new service. It uses the same request code as
                // editing, and onActivityResult rebuilds on any OK result.
                Intent intent = new Intent(activity, ServiceEditAct.class);
                intent.putExtra("id", new Long(-1L));
                startActivityForResult(intent, 20392);

            }
        });


        //
        // listener: done
        //
        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                    save_and_return();

            }
        });


        adHelper = new AdHelper();
        adHelper.initialize(activity);


    }


    /**
     * Any OK result, whatever the request code, rebuilds the rows so new or edited services
     * appear; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }
        rebuildRows();

    }

    /**
     * Only the navigator is set up again; the rows are left as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.setupNavigator(activity, R.id.navigator);

    }

}
