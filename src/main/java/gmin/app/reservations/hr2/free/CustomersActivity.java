/*
 * Shows a searchable list of customers, one row per pipe-separated summary row from the database,
 * each with a color swatch and the customer's names. Each change in the search field re-renders
 * the whole list, keeping rows whose second to fourth columns contain the text and tinting the
 * matches. Clicking a row does one of two things. In pick mode it returns the row's id to the
 * caller; otherwise it stores the row's item view in selectedItem and opens a popup whose buttons
 * go through handleActionClick to call, SMS, e-mail, edit, timeline, reservation search or contact
 * actions. Lifecycle callbacks refresh appointment data and rebuild the list, and the database
 * helper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.hr2.free;

import dialogs.ItemMenuPopup;
import ui.ScreenUtils;

import app.db.AdHelper;
import app.db.AppDatabaseHelper;
import app.db.AppointmentQueries;
import app.db.ColorMap;
import app.db.FeatureFlags;
import util.IntentLauncher;
import app.db.PermissionHelper;
import app.db.ReportQuery;
import app.db.SettingsManager;
import app.db.ThemeUtils;

import widget.CustomerItemView;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr2.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomersActivity extends androidx.activity.ComponentActivity {
    private final int marker = 12934;
    /**
     * Opened in onCreate and closed in onDestroy; every query in this class goes through it, so it
     * must not be used after onDestroy.
     */
    private AppDatabaseHelper database = null;
    private SettingsManager preferences = null;
    private Handler handler;
    LinearLayout listContainer = null;
    AutoCompleteTextView searchField = null;
    /**
     * Static snapshot of settings loaded in onCreate; the popup reads the phone-out flag from it
     * rather than from the live setting.
     */
    static ContentValues settings;
    /**
     * Rows from the most recent render, each of the form id|col1|col2|col3|colorKey and split on
     * the pipe character.
     */
    String[] customerRows = null;
    /**
     * Alias for this activity, passed wherever a context or activity is needed.
     */
    ComponentActivity hostActivity = CustomersActivity.this;
    /**
     * Set from the "ppm" intent extra; when true, a row click returns the customer id instead of
     * opening the item menu.
     */
    private boolean pickMode = false;
    /**
     * The item view of the last clicked row; handleActionClick, the popup and the permission
     * callback read its customerId, so a row click must set it before any popup button is used.
     */
    CustomerItemView selectedItem = null;
    private AdHelper adHelper;

    /**
     * Rebuilds the list from scratch. It reloads all summary rows and clears the container, then
     * adds one horizontal row (swatch plus item view) for each row that has at least four columns,
     * a non-negative numeric id and a match for the search text.
     */
    private void renderCustomers(String searchText) {
        final ViewGroup.MarginLayoutParams wrapParams;
        wrapParams = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT
                ,LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapParams.setMargins(0,0,0,0);

        LinearLayout.LayoutParams colorViewParams = new LinearLayout.LayoutParams (
                getResources().getDimensionPixelSize(R.dimen.color_sample_width),
                getResources().getDimensionPixelSize(R.dimen.color_sample_height)
        );
        colorViewParams.setMargins(getResources().getDimensionPixelSize(R.dimen.color_sample_view_left_margin),
                0,getResources().getDimensionPixelSize(R.dimen.color_sample_view_right_margin),0);
        colorViewParams.gravity = Gravity.CENTER_VERTICAL;

        // Maps color keys, taken from the fifth column, to drawable resources for the swatches.
        final HashMap<Long, Integer> colorCodes = ColorMap.getColorMap(hostActivity, database);
        final int textColor = ThemeUtils.getColor(hostActivity, R.attr.txt_color);

        customerRows = ReportQuery.listSummaries(getApplicationContext(), database);
        listContainer.removeAllViews();
        // Available width is the screen width minus the search margin on both sides; it becomes
        // each row's minimum width.
        final int viewWidth = ScreenUtils.getScreenWidth(hostActivity) - getResources().getDimensionPixelSize(R.dimen.search_rsv_ver_margin) * 2 ;

        if (customerRows != null) {
            // Matching is case-insensitive and literal: "An" becomes ".*\Qan\E.*", so "Anna" or
            // "Joanne" passes. An empty search gives a pattern that matches every row.
            String pattern = ".*";
            if (searchText != ""){
                pattern = pattern + Pattern.quote(searchText.toLowerCase()) + ".*";
            }

            for (String row : customerRows) {
                // The brackets make the pipe a literal character rather than regex alternation.
                String[] columns = row.split("[|]");

                if (columns.length >= 4) {
                    long personId = -1;
                    try {
                        personId = Long.parseLong(columns[0]);
                    }catch (Exception e) {
                        personId = -1;
                    }
                    // Rows whose id is missing, not numeric or negative are skipped.
                    if (personId < 0)continue;

                    // Only the second, third and fourth columns are searched; the id and the color
                    // key are not.
                    if (!(columns[1].toLowerCase().matches(pattern) ||
                          columns[2].toLowerCase().matches(pattern) ||
                          columns[3].toLowerCase().matches(pattern))) {
                        continue;
                    }else{
                        // ok , display item with name
                        View v = new View(hostActivity);
                        v.setClickable(false);

                        // A missing fifth column, a non-numeric key or a key absent from the map
                        // (null unboxing) throws here. Any such failure leaves the swatch without
                        // a background instead of dropping the row.
                        try {
                            long i = Long.parseLong(columns[4].trim());
                            int colorRes = colorCodes.get(i);
                            v.setBackgroundResource (colorRes );
                        }catch (Exception e) {}

                        LinearLayout pwrap = new LinearLayout(hostActivity);
                        pwrap.setOrientation(LinearLayout.HORIZONTAL); 
                        pwrap.setBackgroundResource(ThemeUtils.getResourceId(hostActivity, R.attr.list_selector));
                        // Copied to a final local so the click listener can capture it.
                        final long customerId = personId;
                        pwrap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View vw) {
                                // Pick mode returns the id under "pid" with RESULT_OK and closes
                                // the list.
                                if (pickMode == true){
                                    Intent i = new Intent();
                                    i.putExtra("pid", customerId);
                                    setResult(RESULT_OK, i);
                                    finish();
                                }else{
                                    // The row holds the swatch and the item view; the loop picks
                                    // out the item view to record as the selection and to anchor
                                    // the popup.
                                    for(int pi = 0; pi < pwrap.getChildCount() ; pi++) {
                                        if (pwrap.getChildAt(pi) instanceof CustomerItemView) {
                                            selectedItem = (CustomerItemView) pwrap.getChildAt(pi);
                                            showCustomerItemMenuPopup ( selectedItem );
                                            break;
                                        }
                                    }
                                };
                            }
                        });
                        pwrap.setPadding(
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding),
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding),
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding),
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding));
                        pwrap.addView(v, colorViewParams);

                        // Example: columns "Anna", "Smith", "Shop" give "Anna Smith  /  Shop",
                        // while a blank fourth column leaves just "Anna Smith".
                        String data = columns[1] + " " + columns[2];
                        if (columns.length > 3){
                            if (! columns[3].trim().isEmpty()){
                                data = data + "  /  " + columns[3];
                            }
                        }

                        CustomerItemView cv = new CustomerItemView ( getApplicationContext(), personId );
                        ThemeUtils.applyStyle(hostActivity, cv, R.style.standardTextView);
                        cv.setTextColor(textColor);
                        cv.setSingleLine(true);
                        cv.setGravity(Gravity.CENTER_VERTICAL);
                        cv.setText ( data );
                        // Highlighting reads the search field itself rather than searchText, so it
                        // must run after setText.
                        highlightMatches ( cv );

                        // Tags the view with its id, e.g. "cu_42".
                        cv.setContentDescription("cu_" + columns[0] );
                        cv.setPadding(
                            hostActivity.getResources().getDimensionPixelSize(R.dimen.color_sample_view_left_margin),
                            hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding),
                            hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding),
                            hostActivity.getResources().getDimensionPixelSize(R.dimen.cust_list_sep_padding));

                        // Computed widths of 100 px or less are ignored, so the rows then size to
                        // their content.
                        if (viewWidth > 100)
                            pwrap.setMinimumWidth(viewWidth);
                        
                        pwrap.addView(cv);
                        listContainer.addView (pwrap, wrapParams);
                        
                    }
                }
            }           
        }
        listContainer.invalidate();
    }

    /**
     * Tints every case-insensitive occurrence of the current search-field text and replaces the
     * view's text with the spanned copy. Searches shorter than two non-blank characters leave the
     * text unchanged.
     */
    private void highlightMatches(TextView cv) {
        Spannable raw = new SpannableString ( cv.getText());
        String text = ((AutoCompleteTextView) findViewById(R.id.searchrsv_value)).getText().toString();

        if (text != null && (!text.isEmpty())){
            int spanColor = ThemeUtils.getColor(hostActivity, R.attr.hint_color);
            if (text.trim().length() >= 2){
                final ArrayList hitPositions = new ArrayList();
                hitPositions.clear();

                // Each pass searches from idx; after a hit, idx moves to one past the hit start,
                // so overlapping hits are found too. Example: "Anna Anders" with "an" tints
                // positions 0 and 5. The next search from 6 finds nothing, idx jumps to the end,
                // and the loop stops.
                for(int idx = 0, cnt = 0; idx < cv.getText().length(); ){
                    int hit = cv.getText().toString().toLowerCase().indexOf(text.toLowerCase(), idx );
                    if (hit >= 0) {
                        hitPositions.add ( cnt++, new Integer( hit ) );
                        // The span length uses the untrimmed search text, while the two-character
                        // check above used the trimmed text.
                        raw.setSpan(new ForegroundColorSpan (spanColor), idx = hit, hit  + text.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        idx++;
                    }else{
                        idx = cv.getText().length()  ;
                    }
                }
                cv.setText(raw);
            }
        }
    }

    /**
     * Handles a popup button by its view id, acting on selectedItem's customer. It returns true
     * for every id, including the early exits when customer data or a destination is missing.
     */
    public boolean handleActionClick(View v){
        switch (v.getId()) {
            case R.id.itemmenu_user_callphone_b1:
            case R.id.itemmenu_user_callemail_b1:
            case R.id.itemmenu_user_callvoice_b1:
                ContentValues cv2 = AppointmentQueries.getCustomer(selectedItem.customerId, hostActivity, database);
                if (cv2 == null) return true;

                // The mobile number is the destination for both SMS and dialing.
                String dest = cv2.getAsString(getApplicationContext().getResources().getString(R.string.databaseFieldNameMobile) ).trim();

                // The message template from settings gets its from and to placeholders replaced
                // with getReservationTime results for index 0 and 1. The reservation-id
                // placeholder is replaced with a settings value.
                String messageText      = SettingsManager.getSettingValue(this, getString(R.string.help_settings_item_essage_sample));
                        messageText = messageText.replace(getString(R.string.sample_var_frm), AppointmentQueries.getReservationTime(this, database, selectedItem.customerId, 0));
                        messageText = messageText.replace(getString(R.string.sample_var_fto), AppointmentQueries.getReservationTime(this, database, selectedItem.customerId, 1));
                        messageText = messageText.replace(getString(R.string.sample_var_rsvid), SettingsManager.getSettingValue(CustomersActivity.this, getString(R.string.databaseFieldNameForId)));

                if (v.getId() == R.id.itemmenu_user_callemail_b1 ) {
                    String to = cv2.getAsString(getApplicationContext().getString(R.string.customer_email)).trim();
                    // Addresses or numbers shorter than four characters are treated as absent, and
                    // the click does nothing.
                    if (to.length() < 4)return true;
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            " ... ?");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.data_export_alertdialog_title_2)));
                }else if (v.getId() == R.id.itemmenu_user_callvoice_b1) {
                    if (dest.length() < 4) return true;
                    IntentLauncher.sendSms(this, dest, messageText);
                } else {
                    if (dest.length() < 4) return true;
                    IntentLauncher.dial(this, dest);
                }

                break;
            case R.id.itemmenu_user_mod:
                Intent intent = new Intent ( getApplicationContext(), CreateUserActivity.class);
                intent.putExtra( "user_db_id", selectedItem.customerId );
                // When the editor returns, onActivityResult refreshes and re-renders the list.
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.activity_code_user_edit));
                break;
            case R.id.itemmenu_user_tml:
                Intent iTml = new Intent(hostActivity, ActTimeLine.class);
                iTml.putExtra("pi", new Long(selectedItem.customerId));
                // The timeline opens with the id boxed as a Long under "pi" and a fixed request
                // code; its result also triggers a re-render.
                startActivityForResult(iTml, 19492);
                break;
            case R.id.itemmenu_user_show_reservations:
                Intent i = new Intent(getApplicationContext(), gmin.app.reservations.hr2.free.srch2.SearchRsv_v2.class);
                i.putExtra("cid", selectedItem.customerId);
                startActivity( i );
                break;
            case R.id.itemmenu_user_video_b1:
            case R.id.caller_categ_video:
                ContentValues cv = AppointmentQueries.getCustomer(selectedItem.customerId, hostActivity, database);
                if (cv == null) return true;

                String mobile = cv.getAsString(getApplicationContext().getResources().getString(R.string.databaseFieldNameMobile) ).trim();
                // The name is the first name, with the last name appended only when the first-name
                // string is non-empty.
                String customerName = "" + cv.getAsString (getString ( R.string.customer_fn ) );
                if (!customerName.isEmpty()){
                    customerName += " " + cv.getAsString (getString ( R.string.customer_ln ) );
                }
                FeatureFlags.openContact(hostActivity, mobile, customerName);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try{
            // A missing hint view makes this line throw, and the exception is ignored.
            findViewById(R.id.hint_view).setVisibility(View.GONE);
        }catch (Exception e){}
        AppointmentQueries.refresh(hostActivity, database);
        renderCustomers("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the background for the new configuration and re-renders with the current
        // trimmed search text, so the filter is kept.
        ThemeUtils.applyBackground(hostActivity, R.id.bg_android);
        if (searchField == null || (searchField).getEditableText().toString() == null){
            renderCustomers("");
        }else{
            renderCustomers((searchField).getEditableText().toString().trim());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        ThemeUtils.applyTheme(hostActivity);

        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_list);
        ThemeUtils.applyBackground(hostActivity, R.id.bg_android);

        // "ppm" switches to pick mode and hides the bottom element that opens phone contacts.
        if (getIntent() != null && getIntent().hasExtra("ppm")){
            pickMode = getIntent().getBooleanExtra("ppm", false);
            findViewById(R.id.sep_btm).setVisibility(View.GONE);
        }

        // init database
        database = new AppDatabaseHelper (getApplicationContext() );
        preferences = new SettingsManager ( getApplicationContext() );
        // This snapshot is what showCustomerItemMenuPopup reads.
        settings = SettingsManager.loadValues(getApplicationContext());
        setTitle (getApplicationContext().getResources().getString(R.string.menu_customers));

        handler = new Handler();
        listContainer = (LinearLayout)findViewById ( R.id.list_users );

        searchField = ((AutoCompleteTextView) findViewById(R.id.searchrsv_value));
        searchField.setHint(getApplicationContext().getResources().getString(R.string.message_search_customer_hint));
        searchField.addTextChangedListener (new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence charSequence ,int i, int i2,   int i3){                
                // The untrimmed text is passed here, unlike in onResume and
                // onConfigurationChanged.
                renderCustomers ( "" + charSequence );
            }
        });

        ImageButton addButton = (ImageButton) findViewById(R.id.include_verified_calendar_califonia_rural);
        addButton.setOnClickListener ( new View.OnClickListener(){
            @Override public void onClick(View view) {
                Intent intent = new Intent ( getApplicationContext(), CreateUserActivity.class);
                // An id of -1 opens the editor without an existing customer.
                intent.putExtra( "user_db_id", -1 );
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.activity_code_user_edit));
            }
        });

        // The phone contacts link is wired only outside pick mode.
        if (!pickMode){
            findViewById(R.id.sep_btm).setOnClickListener ( new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent i = new Intent(getApplicationContext(), PhoneContactsListAct.class);
                    startActivity(i);
                }
            });
        }

        adHelper = new AdHelper();
        adHelper.initialize(hostActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper created in onCreate.
        database.close ();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A zero result with a selection repeats a click on the last selected item's row.
        int errCode = PermissionHelper.handleResult(  this, new Handler(), requestCode, permissions, grantResults );
        if (errCode == 0 && selectedItem != null){
            ((View) selectedItem.getParent()).performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart has already rendered an unfiltered list; this pass re-renders with the current
        // search text, so after each start the list is built twice.
        AppointmentQueries.refresh( hostActivity, database );
        if (searchField == null || (searchField).getEditableText().toString() == null){
            renderCustomers("");
        }else{
            renderCustomers((searchField).getEditableText().toString().trim());
        }
    }

    @Override protected void onStart() {
        super.onStart();
        try{
            findViewById(R.id.hint_view).setVisibility(View.GONE);
        }catch (Exception e){}
        AppointmentQueries.refresh(hostActivity, database);
        // Renders all rows; onResume, which follows, applies the search filter.
        renderCustomers("");
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the item menu popup for a row's item view, titles it with the view's text, and wires
     * each visible button to dismiss the popup and pass the button to handleActionClick. v must be
     * a TextView, and the flags are looked up from selectedItem, so the row click must set it
     * first.
     */
    public void showCustomerItemMenuPopup(View v){
        final ItemMenuPopup pop = new ItemMenuPopup();
        pop.create(hostActivity, R.layout.fragment_user_tools);
        final View imView = pop.getContentView();
        final PopupWindow popup = pop.getPopupWindow();
        pop.setTitle(((TextView)v).getText().toString());

        (imView.findViewById(R.id.itemmenu_user_mod)).setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                handleActionClick(v);
            }
        });
        (imView.findViewById(R.id.itemmenu_user_show_reservations)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                handleActionClick(v);
            }
        });

        (imView.findViewById(R.id.itemmenu_user_show_reservations_row)).setVisibility(View.VISIBLE);
        (imView.findViewById(R.id.itemmenu_user_tml)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                handleActionClick(v);
            }
        });

        // The phone and SMS groups stay only if the live phone-out setting is "Y" and the device
        // can handle the action.
        final boolean enableCalls = SettingsManager.getSettingValue(hostActivity, getString(R.string.help_settings_module_phoneout)).trim().equals("Y");
        if (!enableCalls || !IntentLauncher.canDial(hostActivity)){
            (imView.findViewById(R.id.caller_categ_phone)).setVisibility(View.GONE);
        }
        if (!enableCalls || !IntentLauncher.canSendSms(hostActivity)){
            (imView.findViewById(R.id.caller_categ_mobile)).setVisibility(View.GONE);
        }
        final int flags = AppointmentQueries.getContactFlags(selectedItem.customerId, hostActivity, database);
        // bit 2: customer has an e-mail address
        if ((flags & 2) != 0)
        {
            ( (Button) imView.findViewById (R.id.itemmenu_user_callemail_b1)).setOnClickListener ( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    popup.dismiss();
                    handleActionClick(v);
                }
            });
        }else{
            (imView.findViewById(R.id.itemmenu_user_callemail_group2)).setVisibility(View.GONE);
        }

        // This check reads the onCreate snapshot instead. The live setting above and this snapshot
        // must both be "Y" for the phone and SMS buttons to stay visible.
        if ( settings.getAsString(
                getResources().getString(R.string.help_settings_module_phoneout)).trim().equals("Y")
                ){

            // bit 1: customer has a phone number
            if ((flags & 1) == 0)
            {
                (imView.findViewById(R.id.caller_categ_mobile)).setVisibility(View.GONE);
                (imView.findViewById(R.id.caller_categ_phone)).setVisibility(View.GONE);
            }else{
                ( (Button) imView.findViewById(R.id.itemmenu_user_callvoice_b1)  ).setOnClickListener( new View.OnClickListener(){
                    @Override public void onClick(View v) {
                    popup.dismiss();
                    handleActionClick ( v );
                    }
                });
                ( (Button) imView.findViewById(R.id.itemmenu_user_callphone_b1)).setOnClickListener( new View.OnClickListener(){
                    @Override public void onClick(View v) {
                        popup.dismiss();
                        handleActionClick ( v );
                    }
                });
            }
        }else{
            (imView.findViewById(R.id.caller_categ_mobile)).setVisibility(View.GONE);
            (imView.findViewById(R.id.caller_categ_phone)).setVisibility(View.GONE);
        }

        // Video is keyed to the phone bit as well, since FeatureFlags.openContact receives the mobile
        // number.
        if (FeatureFlags.isEnabled(hostActivity) && (flags & 1) != 0){
            (   imView.findViewById(R.id.caller_categ_video)   ).setVisibility(android.view.View.VISIBLE);
            (   imView.findViewById(R.id.itemmenu_user_video_b1)   ).setOnClickListener(new android.view.View.OnClickListener(){
                @Override public void onClick(View v) {
                    popup.dismiss();
                    handleActionClick ( v );
                }
            });
        }else{
            (imView.findViewById(R.id.caller_categ_video)  ).setVisibility(android.view.View.GONE);
        }

        // Shows the popup anchored to the row's item view, at the placement the theme gives.
        pop.show(hostActivity, v, ThemeUtils.getPopupPlacement(hostActivity));
    }

}
