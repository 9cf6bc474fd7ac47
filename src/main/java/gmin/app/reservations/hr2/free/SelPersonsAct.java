/*
 * Shows a searchable checklist of persons and returns the chosen ones to the caller. onCreate
 * reads the contact type, the view index and the preselected id list from the intent, and wires
 * the search field and buttons. onStart then loads the persons into the static list and builds the
 * rows through refresh and populateList. Each row's checkbox adds or removes its person's id in
 * selectedIds, and every rebuild re-checks rows from that list, so choices survive new search
 * text. On done, onButtonClick turns selectedIds into the comma-joined result string.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppointmentQueries;
import app.db.AppDatabaseHelper;
import app.db.IdListParser;
import app.db.PersonRecord;
import app.db.SettingsManager;
import app.db.ViewStyler;
import widgets.PersonCheckBox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Lets the user pick persons. Reads the contact type ("ct"), "svi" and the preselected ids
 * ("idss") from the intent. Returns the chosen persons' emails or phones (or their ids, for
 * contact type 0) joined by commas as "iss".
 */
public class SelPersonsAct extends Activity {
    /**
     * Set to this in the constructor and passed wherever the code needs a Context, including
     * inside the anonymous listeners.
     */
    Activity context;

    SettingsManager prefs;
    ContentValues settings;
    AppDatabaseHelper database;


    /**
     * Static, so one list is shared by every instance of this activity; onStart replaces it with a
     * fresh load each time, and both populateList and onButtonClick read it.
     */
    private static ArrayList personList = new ArrayList();
    /**
     * Ids of checked persons as Long values, in the order they were preselected or checked; that
     * order sets the order of the result string. onCreate replaces it with the parsed "idss"
     * extra.
     */
    ArrayList selectedIds = new ArrayList();
    int contactType = 0; // 1 and 2 select the contact field a listed person must have
    /**
     * Defaults to -1 when the intent lacks "svi", and is echoed back on done only when it is not
     * -1.
     */
    int viewIndex = -1;
    /**
     * Built in onCreate: lpv1 gives checkboxes a fixed height with vertical centering, lpv2 places
     * the name labels; populateList uses both, so onCreate must have run first.
     */
    LinearLayout.LayoutParams lpv1, lpv2;
    public SelPersonsAct(){
        this.context = this;

        this.prefs = null;
        this.settings = null;
        this.database = null;

        this.selectedIds = new ArrayList();

        this.contactType = 0;
        this.viewIndex = -1;
    }
    /**
     * Handles both buttons by view id. Cancel returns RESULT_CANCELED with an empty intent. Done
     * walks selectedIds in order, finds each id in personList and appends that person's value,
     * writing a comma before every entry once the string is non-empty. Example: selectedIds [3, 7]
     * with contact type 0 gives "3,7"; with type 1 it gives the two persons' emails joined by a
     * comma.
     */
    private void onButtonClick (View view){
        Intent intentRet = new Intent();
        if (view.getId() == R.id.cancel) {
            setResult(RESULT_CANCELED, intentRet);
            finish();
        }
        if (view.getId() == R.id.done) {

            String iss = "";
            for (long selectedId : (ArrayList<Long>)(selectedIds)) {
                if (iss.length() > 0) {
                    iss += ",";
                }
                for (PersonRecord personSel : (ArrayList<PersonRecord>) (personList)) {
                    if (personSel.getId() == selectedId) {
                        // Type 1 takes the email field, type 2 the phone field and type 0 the
                        // person id. Any other type adds nothing for the person.
                        if (contactType == 1) {
                            iss +=  personSel.getValues().getAsString(getString(R.string.field_person_email));
                        }
                        else{
                            if (contactType == 2) {
                                iss += personSel.getValues().getAsString(getString(R.string.field_person_phone));
                            }
                            else if (contactType == 0) {
                                iss += selectedId;
                            }
                        }
                    }
                }
            }
            intentRet.putExtra("iss", iss);

            // svi is echoed only when the caller supplied one; ct is echoed unless it is -1, which
            // happens only when the caller passed -1, because onCreate defaults it to 0.
            if (viewIndex != -1){
                intentRet.putExtra("svi", viewIndex);
            }
            if (contactType != -1){
                intentRet.putExtra("ct", contactType);
            }

            setResult(RESULT_OK, intentRet);
            finish();
        }
    }
    /**
     * Rebuilds the visible rows; onStart calls it after the person list is loaded.
     */
    private void refresh (){
        populateList();
    }
    /**
     * Clears personsLayout and rebuilds it: first a header row whose checkbox checks or unchecks
     * every shown row, then one row per person that passes the search text and the contact-type
     * filter. Row check states come from selectedIds, so the list can be rebuilt on every
     * keystroke without losing choices, and ids of persons hidden by the filters stay selected.
     */
    private void populateList(){
        ((LinearLayout) findViewById(R.id.personsLayout)).removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dmargint);

        LinearLayout.LayoutParams lpc;
        TextView tv;

        int iconCheckId = ViewStyler.getAttrResourceId(context, R.attr.in_list_check);
        LinearLayout personLayout;

        PersonCheckBox checkPerson = new PersonCheckBox(context, -1);
        lpc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpc.topMargin = lpc.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dmargint);


        // select-all box, bound to no person
        checkPerson = new PersonCheckBox(context, -1);
        checkPerson.setButtonDrawable(iconCheckId);
        checkPerson.setChecked(false);
        checkPerson.setSingleLine();
        checkPerson.setText("");
        checkPerson.setPadding(0,0,0,0);

        // Sets every PersonCheckBox found directly inside each row layout, this header box
        // included; each person box's own listener then updates selectedIds. Only rows currently
        // shown are changed, so persons filtered out by the search keep their state.
        checkPerson.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for (int j = 0; j < ((LinearLayout) findViewById(R.id.personsLayout)).getChildCount(); j++) {
                    if (((LinearLayout) findViewById(R.id.personsLayout)).getChildAt(j) instanceof LinearLayout) {

                        LinearLayout rowLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.personsLayout)).getChildAt(j);

                        for (int k = 0; k < rowLayout.getChildCount(); k++) {
                            if (rowLayout.getChildAt(k) instanceof PersonCheckBox) {
                                PersonCheckBox cb = ((PersonCheckBox) rowLayout.getChildAt(k));
                                cb.setChecked(b);
                            }
                        }
                    }
                }
            }
        });

        tv = new TextView(context);
        tv.setTextAppearance(context, R.style.TextAppearance_Small);
        tv.setSingleLine();
        tv.setText("");
        tv.setTextColor(ViewStyler.getAttrColor(context, R.attr.text_holo));

        tv.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dlpad1),
                getResources().getDimensionPixelSize(R.dimen.dmargint),
                getResources().getDimensionPixelSize(R.dimen.dmargint),
                getResources().getDimensionPixelSize(R.dimen.dmargint)
        );

        personLayout = new LinearLayout(context);
        personLayout.setOrientation(LinearLayout.HORIZONTAL);

        personLayout.addView(checkPerson, lpv1);
        personLayout.addView(tv);
        ((LinearLayout) findViewById(R.id.personsLayout)).addView(personLayout, lpc);

        for (PersonRecord personR : (ArrayList<PersonRecord>)(personList)) {
            personLayout=new LinearLayout(context);
            personLayout.setOrientation(LinearLayout.HORIZONTAL);
            personLayout.setPadding(0,0,0,0);


            // Keeps the person only when the trimmed, lower-cased search text occurs literally in
            // the last or the first name; Pattern.quote makes characters such as '.' or '*' match
            // themselves. Example: the search "an" keeps last name "Jansen" and first name "Anna".
            if (((EditText) findViewById(R.id.searchField)).getText().toString().trim().length()>0){
                String pattern = ".*" + Pattern.quote(((EditText) findViewById(R.id.searchField)).getText().toString().trim().toLowerCase()) + ".*";
                if (personR.getValues().getAsString(context.getString(R.string.field_person_last_name)).toLowerCase().matches(pattern) || personR.getValues().getAsString(context.getString(R.string.field_person_1st_name)).toLowerCase().matches(pattern)) {
                    ;
                }
                else {
                    continue;
                }
            }

            checkPerson = new PersonCheckBox(context, personR.getId());
            checkPerson.setButtonDrawable(iconCheckId);
            final long personId = personR.getId();
            checkPerson.setChecked(false);
            checkPerson.setSingleLine();
            checkPerson.setText("");
            checkPerson.setTextColor(ViewStyler.getAttrColor(context, R.attr.text_holo));
            checkPerson.setPadding(0,0,0,0);

            // Keeps selectedIds in step with the box. The contains checks stop duplicates when a
            // box is set to the state it already has, and remove is given a Long so it removes by
            // value.
            checkPerson.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked){
                        if (selectedIds.contains(personId)){
                            selectedIds.remove(Long.valueOf(personId));
                        }
                    }
                    else{
                        if (!selectedIds.contains(personId)){
                            selectedIds.add(personId);
                        }
                    }
                }
            })
            ;
            // The listener is already attached, so this setChecked also runs it; the id is already
            // in selectedIds, so nothing is added.
            if (selectedIds.size() > 0){
                if (selectedIds.contains(personR.getId())){
                    checkPerson.setChecked(true);
                }
            }
            personLayout.addView(checkPerson, lpv1);

            String personName = personR.getValues().getAsString(getString(R.string.field_person_last_name));
            personName = (personName == null || personName.isEmpty()) ? "" : personName + " " + personR.getValues().getAsString(getString(R.string.field_person_1st_name));
            personName =  personR.getValues().getAsString(getString(R.string.field_person_1st_name));

            // Contact type 1 drops persons without an email and type 2 drops those without a
            // phone. The checkbox built above is then never added to the layout, but a preselected
            // id stays in selectedIds.
            if (contactType == 1) {
                if ( personR.getValues().getAsString(getString(R.string.field_person_email)) == null || personR.getValues().getAsString(getString(R.string.field_person_email)).isEmpty()){
                    continue;
                }
            }
            else{
                if (contactType == 2) {
                    if ( personR.getValues().getAsString( getString(R.string.field_person_phone)) == null || personR.getValues().getAsString( getString(R.string.field_person_phone)).isEmpty()){
                        continue;
                    }
                }
            }

            tv = new TextView(context); // person name
            tv.setTextAppearance(context, R.style.TextAppearance_Small);
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(AppointmentQueries.formatPersonName(context, database, personR.getId(), 2));
            tv.setTextColor(ViewStyler.getAttrColor(context, R.attr.text_holo));
            personLayout.addView(tv, lpv2);

            personLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                }
            });

            ((LinearLayout) findViewById(R.id.personsLayout)).addView(personLayout, lpc);
        }
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the intent extras, prepares the settings, database and layout params, and wires the
     * search field and buttons. The person list itself is loaded later in onStart, so the progress
     * view is left visible until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView; Android throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ViewStyler.applyTheme(context);

        setContentView(R.layout.sel_persons_view);

        if (getIntent() != null) {
            // Missing extras give contact type 0, which returns ids, and view index -1, which is
            // not echoed.
            contactType =  getIntent().getIntExtra("ct", 0);
            viewIndex =  getIntent().getIntExtra("svi", -1);
        }

        prefs = new SettingsManager(getApplicationContext());
        settings = SettingsManager.loadValues(getApplicationContext());

        database = new AppDatabaseHelper(getApplicationContext());

        // Preselected ids; populateList checks their boxes, and onButtonClick returns them unless
        // the user unchecks them.
        selectedIds = IdListParser.parseIds(getIntent().getStringExtra("idss"));

        lpv1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpv1.height=getResources().getDimensionPixelSize(R.dimen.dmargin16);
        lpv1.setMargins(
                getResources().getDimensionPixelSize(R.dimen.dlpad1),
                0,
                getResources().getDimensionPixelSize(R.dimen.dmargint),
                0
        );
        lpv1.gravity = Gravity.CENTER_VERTICAL;

        lpv2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpv2.setMargins(
                getResources().getDimensionPixelSize(R.dimen.dmargin6),
                0,
                getResources().getDimensionPixelSize(R.dimen.dmargint),
                0
        );
        lpv2.gravity = Gravity.CENTER_VERTICAL;

        ((EditText) findViewById(R.id.searchField)).setText("");
        ((EditText) findViewById(R.id.searchField)).setHint(getApplicationContext().getResources().getString(R.string.search_hint));
        ((EditText) findViewById(R.id.searchField)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the whole list. The clear above ran before this watcher was
                // attached, so it triggers no rebuild before onStart has loaded the persons.
                populateList();
            }
        });

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });

        // Shown while the persons are loading; onStart hides it again once the list is built.
        findViewById(R.id.loadProgress).setVisibility(View.VISIBLE);
    }
    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate; the null check covers a destroy before onCreate
        // reached it.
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
    /**
     * Runs on every start, including a return from another screen, so the persons are reloaded
     * each time. selectedIds is kept, so the rebuild restores earlier checks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((LinearLayout) findViewById(R.id.personsLayout)).removeAllViews();

        personList = AppointmentQueries.loadPersons(context, database);
        refresh();
        findViewById(R.id.loadProgress).setVisibility(View.GONE);
    }
}
