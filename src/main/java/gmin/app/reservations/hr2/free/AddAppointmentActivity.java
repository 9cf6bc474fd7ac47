/*
 * Lets the user create a new appointment or edit a stored one. The "appointment_db_id" intent
 * extra picks the mode, and -1 means new. onCreate takes the start from the intent or the clock
 * and wires the buttons to picker activities and popup callbacks; for a new appointment it also
 * sets up a placeholder row that assignments attach to. Each onStart reloads settings and
 * customers, then fills still-unset fields from the stored row or applies defaults. Picker answers
 * reach onActivityResult and the Handler.Callback fields, which update the shared date, customer,
 * servant, service and status fields and redraw the views. saveAppointment checks the span and
 * servant and may stop to open permission screens; otherwise it updates or inserts the row,
 * cancels or sets alarms, syncs the database and finishes with a result.
 */
package gmin.app.reservations.hr2.free;

import app.db.ActionSheet;
import app.db.AdHelper;
import app.db.AdBannerLoader;
import app.db.AdsRemovalChecker;
import app.db.AppDatabaseHelper;
import app.db.AppPermissionChecker;
import app.db.AppointmentConflictChecker;
import app.db.AppointmentQueries;
import app.db.ChangeNotifier;
import app.db.ColorMap;
import app.db.ConfirmDialogs;
import app.db.ContactDialogHelper;
import app.db.ContactLookup;
import app.db.CustomerNameMap;
import app.db.CustomerPicker;
import app.db.DateFormatter;
import app.db.DbLockHelper;
import app.db.DetailsPanel;
import app.db.FeatureFlags;
import app.db.IdListParser;
import app.db.PermissionHelper;
import app.db.PersonRecord;
import app.db.SearchableListAdapter;
import app.db.ServantSelector;
import app.db.ServiceItem;
import app.db.ServiceLoader;
import app.db.SettingsManager;
import app.db.StatusIconHelper;
import app.db.ThemeUtils;

import alarm.AlarmScheduler;
import alarm.DbSyncer;
import app.alarm.ExactAlarmPermission;

import app.ui.NotificationChecker;

import widget.CustomerItemView;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.timeline.ActTimeLine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/******************************************************************************************************/
/******************************************************************************************************/
public class AddAppointmentActivity  extends ComponentActivity {

    /**
     * Set true only when a date or time picker returns a value that differs from the one it was
     * given; onCreate resets it. It decides whether updateDateViews drops the all-day colours and
     * "**" header, whether the result intent carries y/m/d, whether the all-day column is written
     * as false, and whether an edit cancels and re-sets alarms. Being static, one value is shared
     * by every instance of this class.
     */
    static boolean dateOrTimeChanged = false;
    /**
     * Alias of this, so anonymous listeners and callbacks can pass the activity as a Context
     * without writing the qualified outer reference.
     */
    private ComponentActivity activity = this;
    /**
     * Request code for ServiceSelectAct; onActivityResult matches it and reads the chosen code
     * from the "svi" extra into serviceCode.
     */
    private int serviceRequestCode = 43612;
    /**
     * Request code given to the exact-alarm settings screen that requestRequiredPermissions opens
     * on Android 12 and later.
     */
    private int exactAlarmRequestCode = 43613;
    /**
     * Becomes true once requestRequiredPermissions has opened a screen, prompt or dialog, whether
     * from onResume or from a save; while it is true, onResume no longer runs the checks.
     */
    private boolean permissionsAsked = false;
    private int statusPending = 1;
    private int statusConfirmed = 2;

    private int viewMode = 1;

    /**
     * Minutes chosen in the duration menu or read from the row or settings. -1 means not set yet,
     * which lets loadAppointment and the first onStart fill it. saveAppointment replaces any value
     * below 5 with the DAY_T_KEY setting before writing.
     */
    private int durationMinutes = -1;

    // start and end time of appointment...
    private int year, month, day, hour, minute, endHour, endMinute;

    /**
     * Status codes for the two status pickers. -2 means not loaded yet, so loadAppointment fills
     * them from the row. -1 means no status: onCreate sets it for a new appointment, and onStart
     * sets it when -2 is left over. Any value other than -1 makes saves and resumes run
     * requestRequiredPermissions.
     */
    int firstStatus = -2, secondStatus = -2;
    /**
     * Servant of the appointment, -1 while none is chosen; saveAppointment refuses to save while
     * it stays -1. showServant assigns it only after its lookup succeeds, while the servant-screen
     * result and the default lookup in onStart assign it directly.
     */
    long servantId = -1;
    /**
     * Customer id matched in the autocomplete field or returned by a picker, -1 when none. Each
     * path that adds a customer resets it to -1 afterwards. Because it is static, onCreate resets
     * it so a value from an earlier screen does not leak in.
     */
    static long selectedUserId;
    /**
     * selectedUserIds holds the chosen customers as comma-separated ids, for example "12,15"; "-1"
     * marks a list not loaded yet and "" an empty one. serviceCode uses "?" the same way, meaning
     * not loaded; it is written to the row only when it differs from "?".
     */
    String customerName = "", selectedUserIds = "-1", serviceCode = "?";

    /**
     * Static cache of every customer, id to "firstname lastname", rebuilt by loadCustomers. The
     * suggestion adapter, the item click handler and the text watcher all compare trimmed input
     * against these values.
     */
    private static CustomerNameMap customerNames = new CustomerNameMap();
    /**
     * Static adapter and name array for the autocomplete field; both are replaced on each
     * setupCustomerSuggestions call that finds customers.
     */
    private static ArrayAdapter suggestionAdapter;
    private static String[] suggestionNames;
    AutoCompleteTextView customerInput;
    /**
     * Kept so setupCustomerSuggestions can remove the previous watcher before adding a new one.
     * Without that, each loadCustomers call would stack another watcher on the same field.
     */
    private TextWatcher customerWatcher;
    EditText titleInput, descriptionInput;

    /**
     * Settings snapshot, loaded in onCreate and reloaded in every onStart. It is read for
     * CALLS_ALLOWED_APPKEY, DAY_T_KEY and LAST_DURATION, and passed to the conflict check. Static,
     * so shared across instances.
     */
    static ContentValues settingsValues;

    private SettingsManager settingsReader;

    /**
     * Row id of the edited appointment, or -1 for a new one. It selects between update and insert
     * in saveAppointment and guards deletion and placeholder cleanup. Static, so onCreate sets it
     * from the intent each time.
     */
    private static long appointmentId; // db id of appointment

    /**
     * Table name read from resources in onCreate and used by the query in loadAppointment.
     */
    static String appointmentTable;
    private AppDatabaseHelper dbHelper;

    /**
     * Panel that lists the assignments of tempAppointmentId in the tVassigs view. The customer
     * picker callback asks it to update, and onDestroy hides it.
     */
    DetailsPanel assignmentsPanel ;
    /**
     * Created on the main thread, so posted runnables run on the UI thread after the current
     * callback returns. It is used to defer view updates and permission requests.
     */
    private final Handler handler = new Handler();
    /**
     * Customer row tapped last. When a permission result other than notifications makes
     * PermissionHelper.handleResult return 0, the row is clicked again and cleared, so the contact
     * dialog reopens once.
     */
    private LinearLayout selectedLayout = null;

    /**
     * True when loadAppointment finds the stored all-day flag set. It blocks deletion, skips the
     * alarm cancel before an edit, and takes part in the change-notification compare in
     * saveAppointment.
     */
    private boolean isAllDay;

    private AdHelper setupHelper ;
    private AdView adView;
    /**
     * Row id used by the assignment panel and the customer picker. For an edit it equals
     * appointmentId. For a new appointment it is the placeholder row made by
     * createTempAppointment, so assignments can be attached before the real row exists.
     */
    long tempAppointmentId = 0;

    /**
     * Snapshot of the scheduling fields, taken by loadAppointment. saveAppointment compares the
     * current values with it to decide whether an edited appointment sends a change notification.
     * A null entry, as for a new appointment, counts as unchanged.
     */
    private Integer initialYear = null, initialMonth = null, initialDay = null,
            initialHour = null, initialMinute = null, initialEndHour = null,
            initialEndMinute = null, initialDuration = null;
    private Boolean initialAllDay = null;
    private Long initialServantId = null, initialCustomerId = null;


    /******************************************************************************************************/
    Handler.Callback deleteCallback = new Handler.Callback() {
        // Every branch returns false; the result and finish happen only inside the delete path
        // below.
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is mi_popup_exec_button when the delete confirmation opened by imageBtnRemoveUser is
            // accepted.
            switch(msg.arg1) {
                case R.id.mi_popup_exec_button:
                    // Delete runs only for a stored appointment that is not all-day. Otherwise
                    // nothing happens and the screen stays open. Keep the order: alarm call,
                    // IdListParser.deleteAppointment, sync, then result and finish.
                    if(appointmentId != -1 && !isAllDay) {
                        AlarmScheduler.scheduleAlarm(appointmentId, AlarmScheduler.MODE_CANCEL, activity, dbHelper);
                        IdListParser.deleteAppointment(appointmentId, activity, dbHelper);
                        DbSyncer mDbSyncer = new DbSyncer() ;
                        mDbSyncer.syncDatabase(getApplicationContext(), dbHelper) ;
                        // Finishes with RESULT_OK and no data, so the caller gets none of the
                        // y/m/d extras that a save may add.
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                    return false;
                default: break;
            }
            return false;
        }
    };

    /******************************************************************************************************/
    private void loadAppointment(long appointmentId) {

        // Column names come from string resources and are the same keys saveAppointment writes
        // with, so reading and writing stay matched.
        String[] selAppointmentTableColumns =
                new String[] { getResources().getString(R.string.key_year),
                        getResources().getString(R.string.key_month),
                        getResources().getString(R.string.key_day),
                        getResources().getString(R.string.key_starthour),
                        getResources().getString(R.string.key_startminute),
                        getResources().getString(R.string.key_endhour),
                        getResources().getString(R.string.key_endminute),
                        getResources().getString(R.string.key_appointmentduration),
                        getResources().getString(R.string.key_eventtype),
                        getResources().getString(R.string.key_title),
                        getResources().getString(R.string.key_description),
                        getResources().getString(R.string.key_servantid),
                        getResources().getString(R.string.key_allday),
                        getResources().getString(R.string.key_firststatus),
                        getResources().getString(R.string.key_secondstatus),
                        getResources().getString(R.string.key_reference_number),
                        getResources().getString(R.string.key_userid),
                        getResources().getString(R.string.key_servicecode), } ;

        // Reads the row whose _id matches, with the id bound as a string argument. If no row
        // matches, every field keeps its sentinel, and only the customer list and the snapshot
        // code below run.
        Cursor cursor = dbHelper.getReadableDatabase().query(appointmentTable, selAppointmentTableColumns,
                "_id = ?", new String[]{appointmentId + ""}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            // Each field is taken from the row only while it still holds its -1 sentinel. onStart
            // calls this method again after every return from a picker. So once a date was picked,
            // year, month and day are no longer -1, and the stored ones are ignored on later
            // calls.
            if(year == -1)
                year = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_year))) ;

            if(month == -1)
                month = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_month))) ;

            if(day == -1)
                day = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_day))) ;

            if(hour == -1)
                hour = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_starthour))) ;

            if(minute == -1)
                minute = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_startminute))) ;

            if(endHour == -1)
                endHour = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_endhour))) ;

            if(endMinute == -1)
                endMinute = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_endminute))) ;

            if(durationMinutes == -1)
                durationMinutes = cursor.getInt(cursor.getColumnIndex(getString(R.string.key_appointmentduration))) ;

            if(serviceCode.equals("?"))
                serviceCode = cursor.getString(cursor.getColumnIndex(getString(R.string.key_servicecode))) ;

            // The status label and icon are refreshed on every call, even when firstStatus already
            // holds a value picked earlier.
            if(firstStatus == -2)
                firstStatus = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.key_firststatus))) ;

            ((TextView)findViewById(R.id.tVfirstStatus)).setText(
                    StatusIconHelper.getLabel(activity, firstStatus));
            updateFirstStatusIcon() ;

            if(secondStatus == -2)
                secondStatus = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.key_secondstatus))) ;

            ((TextView)findViewById(R.id.tVsecondStatus)).setText(
                    StatusIconHelper.getLabel(activity, secondStatus));
            updateSecondStatusIcon();

            // Title, description and reference number are copied only into fields that are empty
            // after trimming. Text typed before leaving for a picker is not overwritten on return.
            String description = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.key_description)));
            if(titleInput.getText().toString().trim().length() == 0)
                titleInput.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.key_title)))) ;

            if(descriptionInput.getText().toString().trim().length() == 0)
                descriptionInput.setText(description);

            // Built from the current fields, which may already hold picked values. The month is
            // zero-based as Calendar.set expects, the same convention as the Calendar.MONTH
            // default in onCreate.
            Calendar cc = Calendar.getInstance(); cc.set(year, month, day, hour,minute,0);
            // For all-day entries the label is wrapped in "**", which updateDateViews later looks
            // for. isAllDay also blocks the delete path in deleteCallback and the first alarm
            // call on a date change.
            if ( cursor.getInt(cursor.getColumnIndex(
                                  getApplicationContext().getResources().getString(R.string.key_allday))) ==
                    getApplicationContext().getResources().getInteger(R.integer.ALLDAY_TRUE_EVENT)) {
                ((Button)findViewById(R.id.buttonDateText)).setTextColor(
                   ThemeUtils.getAttrColor(activity, R.attr.colorEventAlldayTxtYellow));
                ((TextView)findViewById(R.id.textTime)).setTextColor(
                   ThemeUtils.getAttrColor(activity, R.attr.colorEventAlldayTxtYellow));
                ((TextView)findViewById(R.id.textEndTime)).setTextColor(
                        ThemeUtils.getAttrColor(activity, R.attr.colorEventAlldayTxtYellow));
                ((TextView)findViewById(R.id.tvStartDateEndDate)).setTextColor(
                   ThemeUtils.getAttrColor(activity, R.attr.colorEventAlldayLabelTxtYellow));
                ((TextView)findViewById(R.id.tvStartDateEndDate)).setText("** " +
                                                               DateFormatter.formatWeekday(getApplicationContext(), cc) + " - " +
                                                               DateFormatter.formatDate(getApplicationContext(), cc) + " - " +
                                                               DateFormatter.formatTime(getApplicationContext(), cc) + " **");
                isAllDay=true;
            }
            else {
                ((Button)findViewById(R.id.buttonDateText)).setTextColor(
                        ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                ((TextView)findViewById(R.id.textTime)).setTextColor(
                        ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                ((TextView)findViewById(R.id.textEndTime)).setTextColor(
                        ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                ((TextView)findViewById(R.id.tvStartDateEndDate)).setTextColor(
                        ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                ((TextView)findViewById(R.id.tvStartDateEndDate)).setText(DateFormatter.formatWeekday(getApplicationContext(), cc) + " - " +
                                                               DateFormatter.formatDate(getApplicationContext(), cc) + " - " +
                                                               DateFormatter.formatTime(getApplicationContext(), cc));
            }

            // "-1" marks the list as not loaded yet; the stored id string replaces it once.
            if(selectedUserIds.equals("-1"))
                selectedUserIds = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.key_userid))) ;
            refreshSelectedUsers( selectedUserIds);

            // Runs only while no servant is chosen, so a servant picked in this session is kept.
            if(servantId == -1)
                showServant(cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.key_servantid)))) ;

            if( ((EditText)findViewById(R.id.editRefNumber)).getText().toString().trim().length() == 0)
                ((EditText)findViewById(R.id.editRefNumber)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.key_reference_number)))) ;
        }
        if(selectedUserIds.equals("-1") && cursor != null && cursor.getCount() > 0)
            selectedUserIds = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.key_userid))) ;
        // Runs even when no row was found, so the customer area is always redrawn from whatever
        // selectedUserIds holds.
        refreshSelectedUsers( selectedUserIds);

        if (cursor != null)
            cursor.close();

        // Each snapshot entry is set only while it is null, so it records the values of the first
        // load. Later calls may see values the user picked; without the null guard they would
        // overwrite the snapshot, and those changes would compare as unchanged at save time.
        if (initialYear == null) initialYear = new Integer(year);
        if (initialMonth == null) initialMonth = new Integer(month);
        if (initialDay == null) initialDay = new Integer(day);
        if (initialHour == null) initialHour = new Integer(hour);
        if (initialMinute == null) initialMinute = new Integer(minute);
        if (initialEndHour == null) initialEndHour = new Integer(endHour);
        if (initialEndMinute == null) initialEndMinute = new Integer(endMinute);
        if (initialDuration == null) initialDuration = new Integer(durationMinutes);
        if (initialServantId == null) initialServantId = new Long(servantId);
        if (initialAllDay == null) initialAllDay = new Boolean(isAllDay);
    }

    /******************************************************************************************************/
    private boolean loadCustomers() {

        CustomerNameMap mapIds = new CustomerNameMap();

        // Customer table name from resources; only _id and the two name columns are read.
        String selCustTableName = getApplicationContext().getResources().getString(R.string.customers_table_name_api4l);
        String[] selCustTableColumns = new String[]{"_id",
                getApplicationContext().getResources().getString(R.string.key_lastname),
                getApplicationContext().getResources().getString(R.string.key_firstname),
        };
        Cursor custCursor = dbHelper.getReadableDatabase().query(
                selCustTableName, selCustTableColumns, null, null, null, null, null, null);

        // customer table loading
        customerNames.clear();
        // Clearing the map and its selected id on each call keeps the cache equal to the table,
        // including customers created in CreateUserActivity since the last call.
        customerNames.setSelectedId(-1);

        if (custCursor != null && custCursor.moveToFirst()) {
            /* cache all of customers */
            do {
                // The stored value is the first name, a space, then the last name; the
                // autocomplete matching compares trimmed text against exactly this form.
                customerNames.put(custCursor.getLong(custCursor.getColumnIndex("_id")),
                        (custCursor.getString(custCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.key_firstname))) + " " +
                                custCursor.getString(custCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.key_lastname)))));
            } while (custCursor.moveToNext());
        }

        if (custCursor != null)
            custCursor.close();

        // Suggestions are rebuilt from the refreshed map; the method returns true on every path.
        setupCustomerSuggestions();

        return true;
    }

    /******************************************************************************************************/
    private void showServices() {

        ServiceLoader mServiceLoader = new ServiceLoader() ;

        LinearLayout lv = ((LinearLayout)findViewById(R.id.llServices)) ;

        // Cleared first because onStart and the service-select result both call this method;
        // without it, rows from the previous call would stay and be added again.
        lv.removeAllViews();

        // Items come from ServiceLoader for the current serviceCode, which onStart turns into ""
        // for a new appointment with no service picked.
        ArrayList<ServiceItem> services = mServiceLoader.loadItems(
                              activity, dbHelper, serviceCode);

        for (ServiceItem mServiceItem:services
             ) {
                // An item whose getKey() is the marker string gets one warning-coloured line with its
                // getValue() text instead of the two-line row.
                if (! mServiceItem.getKey().equals("S00R00U00N") ) {
                    mServiceItem.getKey();
                    TextView tv = new TextView(activity) ;

                    ThemeUtils.applyTextAppearance(activity, tv, R.style.rowTxtStyleMono);
                    tv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                    tv.setSingleLine();

                    // Key rows are indented by twice smallPadding, with half of it above and
                    // below. With a smallPadding of 4 px that is 8 px left, 2 top, 4 right and 2
                    // bottom; the halves are rounded down by integer division.
                    tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)*2,
                                  activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)/2,
                                  activity.getResources().getDimensionPixelSize(R.dimen.smallPadding),
                                  activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)/2);
                    tv.setText(mServiceItem.getKey());

                    TextView tvDescriptionTxt = new TextView(activity) ;

                    ThemeUtils.applyTextAppearance(activity, tvDescriptionTxt, R.style.rowTxtStyleMono);
                    tvDescriptionTxt.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));

                    // The value row is indented four times smallPadding, 16 px in the same
                    // example, so it sits under its key row.
                    tvDescriptionTxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)*4,
                                                activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)/2,
                                                activity.getResources().getDimensionPixelSize(R.dimen.smallPadding),
                                                activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)/2);
                    tvDescriptionTxt.setText(mServiceItem.getValue());

                    ((LinearLayout)findViewById(R.id.llServices)).addView(tv);
                    ((LinearLayout)findViewById(R.id.llServices)).addView(tvDescriptionTxt);
                }
                else {
                    TextView tv = new TextView(activity) ;

                    ThemeUtils.applyTextAppearance(activity, tv, R.style.rowTxtStyleMono);
                    tv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.colorWarn));
                    tv.setSingleLine();

                    tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)*2,
                                  activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)/2,
                                  activity.getResources().getDimensionPixelSize(R.dimen.smallPadding),
                                  activity.getResources().getDimensionPixelSize(R.dimen.smallPadding)/2);
                    // The warning row puts the warning_texttag text and two spaces before the
                    // item's value, on a single line in the warning colour.
                    tv.setText(getString(R.string.warning_texttag) +"  "+mServiceItem.getValue());

                    ((LinearLayout)findViewById(R.id.llServices)).addView(tv);
                }
        }
    }

    /******************************************************************************************************/
    private void updateDateViews() {

        // Builds one Calendar from the start fields and shows the date button, the start time and
        // the header line. It then reuses the same Calendar with the end fields for the end time.
        Calendar c = Calendar.getInstance() ;

        c.set(Calendar.SECOND,0);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        ((Button)findViewById(R.id.buttonDateText)).setText(String.format(
                Locale.getDefault(),"%te %tb %tY",c,c,c)) ;
        ((TextView)findViewById(R.id.textTime)).setText(DateFormatter.formatTime(activity, c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE)));
        // After a date or time change, the all-day yellow set by loadAppointment gives way to the
        // normal event colour on all four views.
        if(dateOrTimeChanged) {
            ((Button) findViewById(R.id.buttonDateText)).setTextColor(
                    ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
            ((TextView) findViewById(R.id.textTime)).setTextColor(
                    ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
            ((TextView) findViewById(R.id.textEndTime)).setTextColor(
                    ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
            ((TextView) findViewById(R.id.tvStartDateEndDate)).setTextColor(
                    ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
        }
        // The "**" markers from loadAppointment survive a redraw only while nothing has changed.
        // Once dateOrTimeChanged is true, the header is written without them, which matches the
        // all-day flag that saveAppointment then clears.
        if (dateOrTimeChanged == false &&
            ((TextView) findViewById(R.id.tvStartDateEndDate)).getText().toString().contains("**")) {
            ((TextView) findViewById(R.id.tvStartDateEndDate)).setText("** " +
                    DateFormatter.formatWeekday(getApplicationContext(), c) + " - " +
                    DateFormatter.formatDate(getApplicationContext(), c) + " - " +
                    DateFormatter.formatTime(getApplicationContext(), c) + " **");
        }
        else {
            ((TextView) findViewById(R.id.tvStartDateEndDate)).setText(
                    DateFormatter.formatWeekday(getApplicationContext(), c) + " - " +
                            DateFormatter.formatDate(getApplicationContext(), c) + " - " +
                            DateFormatter.formatTime(getApplicationContext(), c));
        }

        // Calendar is lenient by default, so an end of 24:00 rolls to hour 0 of the next day and
        // shows as midnight; an end of 23:30 shows as 23:30.
        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);

        ((TextView)findViewById(R.id.textEndTime)).setText(DateFormatter.formatTime(activity, c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE))) ;
    }

    /******************************************************************************************************/
    private void updateTimeView() {
        // The same span computation that saveAppointment uses to reject a save, shown here in the
        // duration label.
        int timeDifference = DateFormatter.getDurationMinutes(hour, minute, endHour, endMinute);

        ((TextView)activity.findViewById(R.id.digitaltimev)).
                setText(DateFormatter.formatDuration(activity, timeDifference));
    }

    /******************************************************************************************************/
    private void updateFirstStatusIcon() {
        ((ImageView)findViewById(R.id.ivFirstStatus)).setImageResource(
                StatusIconHelper.getIcon(activity, firstStatus));
    }

    /******************************************************************************************************/
    private void updateSecondStatusIcon() {
        ((ImageView)findViewById(R.id.ivSecondStatus)).setImageResource(
                StatusIconHelper.getIcon(activity, secondStatus));
    }

    /******************************************************************************************************/
    private void showServant(long servantId) {
        // ColorMap.getPeriod gives the servant's values or null. On null, the button and servantId
        // are left as they were.
        ContentValues servantInfo = ColorMap.getPeriod(servantId,
                                    activity, dbHelper) ;
        if(servantInfo == null) {
            return;
        }
        ((Button)activity.findViewById(R.id.buttonServants)).setBackgroundResource(
                ColorMap.getColor(activity, servantInfo.getAsInteger(activity.getString(R.string.key_color))));
        ((Button)activity.findViewById(R.id.buttonServants)).setTextColor(Color.WHITE);
        ((Button)activity.findViewById(R.id.buttonServants)).setText(servantInfo.getAsString(activity.getString(R.string.key_servant_firstname)) +
                servantInfo.getAsString(activity.getString(R.string.key_servant_lastname)));

        // Assigned only after the lookup succeeded and the button was redrawn.
        this.servantId = servantId;
    }

    /******************************************************************************************************/
    Handler.Callback durationCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 carries the chosen menu id. Each id maps to its minutes, and any other id
            // returns at once with nothing changed.
            switch(msg.arg1) {
                case R.id.menu5:
                    durationMinutes = 5; break;
                case R.id.menu10:
                    durationMinutes = 10; break;
                case R.id.menu15:
                    durationMinutes = 15; break;
                case R.id.menu20:
                    durationMinutes = 20; break;
                case R.id.menu30:
                    durationMinutes = 30; break;
                case R.id.menu45:
                    durationMinutes = 45; break;
                case R.id.menu60:
                    durationMinutes = 60; break;
                case R.id.menu90:
                    durationMinutes = 90; break;
                case R.id.menu120:
                    durationMinutes = 120; break;
                case R.id.menu150:
                    durationMinutes = 150; break;
                case R.id.menu180:
                    durationMinutes = 180; break;
                case R.id.menu210:
                    durationMinutes = 210; break;
                case R.id.menu240:
                    durationMinutes = 240; break;
                case R.id.menu270:
                    durationMinutes = 270; break;
                case R.id.menu300:
                    durationMinutes = 300; break;
                case R.id.menu360:
                    durationMinutes = 360; break;
                case R.id.menu420:
                    durationMinutes = 420; break;
                case R.id.menu480:
                    durationMinutes = 480; break;
                case R.id.menu600:
                    durationMinutes = 600; break;
                case R.id.menu720:
                    durationMinutes = 720; break;
                default: return true;
            }
            // The end is the start plus durationMinutes: 9:40 plus 45 gives an end of 10:25.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND,0);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            // The day of month is kept to see whether adding the minutes crossed midnight. 23:00
            // plus 90 lands on the next day, so the end is written as 24:00.
            int startDay = c.get(Calendar.DAY_OF_MONTH);
            c.add(Calendar.MINUTE, durationMinutes);
            // the end time is capped at midnight of the start day
            if (startDay == c.get(Calendar.DAY_OF_MONTH)) {
                endHour = c.get(Calendar.HOUR_OF_DAY);
                endMinute = c.get(Calendar.MINUTE);
            }
            else {
                endHour = 24;
                endMinute = 0;
            }

            // Redraws the date views and duration label before the conflict check, so the new end
            // is visible even when saving is then blocked.
            updateDateViews();
            updateTimeView();

            // Only a duration change runs this check. While AppointmentConflictChecker.hasConflict returns
            // true, the save button is made unclickable; when it returns false, it is made
            // clickable again.
            if(AppointmentConflictChecker.hasConflict(activity, dbHelper,
                    year, month, day, hour, minute, durationMinutes,
                    servantId, appointmentId, settingsValues)) {
                findViewById(R.id.imageBtnSave).setClickable(false);
            }
            else {
                findViewById(R.id.imageBtnSave).setClickable(true);
            }

            return true;
        }
    };

    /******************************************************************************************************/
    Handler.Callback servantSelectCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
           // msg.obj holds the picked servant id as a boxed Long, unboxed by the cast.
           long servantId = (long)msg.obj;
           showServant(servantId);
            return true;
        }
    };

     /******************************************************************************************************/
     Handler.Callback contactCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The customer id arrives in msg.obj and the action in arg1, both from the contact
            // dialog that a customer row opens.
            long personId = (long)msg.obj;

            ContentValues customerInfo =
                    AppointmentQueries.getCustomer(personId, activity, dbHelper);
            // Without a customer record no action runs and false is returned.
            if(customerInfo == null)
                return false ;

            String customerMobileNumber =
                    customerInfo.getAsString(activity.getString(R.string.key_mobiletel));

            switch(msg.arg1) {
                case R.id.buttonTelephone:
                case R.id.llRowPhone: {
                    // A number shorter than four characters after trimming is treated as missing,
                    // and nothing is dialled.
                    if( customerMobileNumber.trim().length() < 4 )
                       return true ;
                    AppPermissionChecker.dial( activity, customerMobileNumber);
                    break ;
                }
                case R.id.imageBtnRemoveUser :
                case R.id.llRowRemoveUser :
                    // remove with confirmation
                    ConfirmDialogs.showConfirmDialog(findViewById(R.id.imageBtnRemoveUser), "?", "",
                               new Handler.Callback() {
                                      @Override
                                      public boolean handleMessage(Message msg) {
                                            switch(msg.arg1) {
                                            // Only the confirm button, whose arg1 is mi_popup_exec_button,
                                            // removes the customer.
                                            case R.id.mi_popup_exec_button :
                                                      // convert customer id list to ArrayList<Long>
                                                      ArrayList<Long> updatedUserIdList =
                                                           IdListParser.parseIds(selectedUserIds);
                                                      // Removes the element equal to personId, not an
                                                      // element at an index.
                                                      updatedUserIdList.remove(Long.valueOf(personId));
                                                      // The list is joined again with commas: removing 12
                                                      // from "12,15" leaves "15", and removing the last id
                                                      // leaves "".
                                                      selectedUserIds = "";
                                                      // convert again to string
                                                      for (Long userId : updatedUserIdList) {
                                                           if (selectedUserIds.length() == 0)
                                                               selectedUserIds = "" + userId;
                                                           else
                                                               selectedUserIds += "," + userId;
                                                      }
                                                      // Posted so the field reset and the row rebuild run
                                                      // after the popup callback has returned.
                                                      handler.post(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  selectedUserId = -1;
                                                                  customerInput.setText("");
                                                                  refreshSelectedUsers(selectedUserIds);
                                                              }
                                                      });
                                                      break;
                                                      default:
                                                      break;
                                                 }
                                          return false;
                                      }
                               }, false) ;
                    break;
                case R.id.imageBtnEmail:
                case R.id.llRowEmail:
                case R.id.imageBtnEmailCust:
                case R.id.llRowEmailCust: {
                    // Message tokens are filled from customerName, the start-to-end duration,
                    // AppointmentQueries.getReservationTime with selectors 0 and 1, and the business name setting.
                    customerName = customerInfo.getAsString(activity.getString(R.string.key_firstname));
                    String messageText = settingsReader.getValue(activity.getString(R.string.msg_thx_customer_key)).
                                 replace(getApplicationContext().getString(R.string.FIRSTNAME_MSGTOKEN),customerName).
                                 replace(activity.getString(R.string.DURATION_MSGTOKEN),
                                         DateFormatter.formatDuration(activity, DateFormatter.getDurationMinutes(hour, minute, endHour, endMinute))).
                                 replace(activity.getString(R.string.STARTDATE_MSGTOKEN),
                                         AppointmentQueries.getReservationTime(activity, dbHelper, personId, 0)).
                                 replace(activity.getString(R.string.STARTTIME_MSGTOKEN),
                                         AppointmentQueries.getReservationTime(activity, dbHelper, personId, 1)).
                                 replace(activity.getString(R.string.BIZNAME_MSGTOKEN),
                                         settingsReader.getValue( activity.getString(R.string.business_name_key)));
                    // The SMS path needs a mobile number of at least four characters after
                    // trimming.
                    if(msg.arg1 == R.id.imageBtnEmailCust) {
                        if( customerMobileNumber.trim().length() < 4 )
                            return true ;
                        AppPermissionChecker.sendSms(activity, customerMobileNumber, messageText);
                        break;
                    }
                    if(msg.arg1 == R.id.imageBtnEmail) {
                        // The e-mail path applies the same four-character rule to the stored
                        // address.
                        String customerEmailAddress =
                                customerInfo.getAsString(activity.getString(R.string.key_email));
                        if( customerEmailAddress.trim().length() < 4 )
                            return true ;
                        // The message/rfc822 type and the chooser let the user pick an e-mail app.
                        // The address, a fixed subject and the filled template go in the standard
                        // extras.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ customerEmailAddress});
                        email.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        email.putExtra(Intent.EXTRA_TEXT, messageText);
                        email.setType("message/rfc822");
                        startActivity(Intent.createChooser(email,
                                getResources().getString(R.string.Choose_an_Email_client_title)));
                    }
                    break;
                }
                case R.id.imageBtnTimeline:
                     // The timeline screen gets the customer id as the Long extra "pi".
                     Intent gotoTimeLineIntent = new Intent(activity, ActTimeLine.class);
                     gotoTimeLineIntent.putExtra("pi", Long.valueOf(personId));
                     startActivityForResult(gotoTimeLineIntent, 19492);
                     break;
                case R.id.imageBtnContactDetails:
                case R.id.llRowContactDetails: {
                    // The last name is appended only when a first name was found.
                    String displayString = "";
                    displayString += customerInfo.getAsString(activity.getString(R.string.key_firstname));
                    if (!displayString.isEmpty())
                        displayString += " " + customerInfo.getAsString(activity.getString(R.string.key_lastname));
                    // FeatureFlags.openContact gets the mobile number and that display name.
                    FeatureFlags.openContact(activity, customerMobileNumber, displayString);
                    break;
                }
                case R.id.imageBtnEditContactDetails:
                case R.id.llRowEditContactDetails: {
                    // The edit screen returns under NEW_CUSTOMER_REQUEST, so onActivityResult
                    // reloads customers and re-adds the id just as it does for a new customer.
                    Intent mintent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    mintent.putExtra("user_db_id", personId);
                    startActivityForResult(mintent,
                           activity.getApplicationContext().getResources().getInteger(R.integer.NEW_CUSTOMER_REQUEST));
                    break;
                }
            }

            // Handled actions and unknown ids all return true.
            return true ;
        }
    };

    /******************************************************************************************************/
    Handler.Callback firstStatusCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A null obj means the picker closed without a choice, and the status stays as it was.
            if(msg.obj == null)
                return true ;
            // arg1 holds the status code and obj its label text.
            firstStatus = msg.arg1 ;
            ((TextView)findViewById(R.id.tVfirstStatus)).setText((String)msg.obj) ;
            updateFirstStatusIcon();
            return true;
        }
    };

    /******************************************************************************************************/
    Handler.Callback secondStatusCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Same contract as firstStatusCallback: a null obj changes nothing, arg1 is the code
            // and obj the label.
            if(msg.obj == null)
                return true ;
            secondStatus = msg.arg1 ;
            ((TextView)findViewById(R.id.tVsecondStatus)).setText((String)msg.obj) ;
            updateSecondStatusIcon();
         return true;
       }
    };


    /******************************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; a cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            // Date picker result. A missing day, month or year, or a year outside 1971 to 2100,
            // drops the whole result.
            if (requestCode == 13926) {
                if(data.getIntExtra("y",-1) == -1 ||
                        data.getIntExtra("m",-1) == -1 ||
                        data.getIntExtra("d",-1) == -1 ||
                        data.getIntExtra("y",-1) < 1971 || data.getIntExtra("y",-1) > 2100)
                    return;

                // "svi" returns the view id sent with the request, here the date button.
                if(data.getIntExtra("svi",-1) == R.id.buttonDateText) {
                    year = data.getIntExtra("y", -1);
                    month = data.getIntExtra("m", -1);
                    day = data.getIntExtra("d", -1);

                    // The date counts as changed only when it differs from the result's fy/fm/fd
                    // extras. An unchanged pick keeps the all-day look and the stored alarms.
                    if (year != data.getIntExtra("fy",-1)||
                        month != data.getIntExtra("fm",-1)||
                        day != data.getIntExtra("fd",-1)){
                        dateOrTimeChanged=true;
                        updateDateViews();
                    }
                }
            }
            // The start and end pickers share this request code; "svi" tells which field the
            // result belongs to.
            if (requestCode == 12763) {
                if(data.getIntExtra("h",-1) == -1 || data.getIntExtra("m",-1) == -1 )
                    return;

                if(data.getIntExtra("svi",-1) == R.id.textTime) {
                    // The old span must be read before hour and minute are overwritten, because
                    // the end moves with the start. Example: 9:00-10:30 with the start moved to
                    // 11:00 gives an end of 12:30. Like the duration menu, the end is capped at
                    // 24:00, so 23:00 plus 90 minutes yields an end of 24:00.
                    int oldDuration = DateFormatter.getDurationMinutes(hour, minute, endHour, endMinute);
                    hour = data.getIntExtra("h", -1);
                    minute = data.getIntExtra("m", -1);
                    if (hour != data.getIntExtra("fh",-1)||
                        minute != data.getIntExtra("fm",-1)) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.SECOND,0);
                        cal.set(year, month, day, hour, minute);
                        cal.add(Calendar.MINUTE, oldDuration);
                        endHour = cal.get(Calendar.HOUR_OF_DAY);
                        endMinute = cal.get(Calendar.MINUTE);
                        if (cal.get(Calendar.DAY_OF_MONTH) != day) { endHour = 24; endMinute = 0; }
                        dateOrTimeChanged=true;
                        updateDateViews();
                        updateTimeView();
                    }
                }
                else if(data.getIntExtra("svi",-1) == R.id.textEndTime) {
                    // Moving only the end changes the span while the start stays put.
                    endHour = data.getIntExtra("h",-1);
                    endMinute = data.getIntExtra("m",-1);
                    if (endHour != data.getIntExtra("fh",-1)||
                        endMinute != data.getIntExtra("fm",-1)) {
                        dateOrTimeChanged=true;
                        updateDateViews();
                        updateTimeView();
                    }
                }

                // Checked after either picker so the end label shows whether the span is still
                // positive; saveAppointment repeats the same check.
                if(DateFormatter.getDurationMinutes(hour, minute, endHour, endMinute) <= 0 ) {
                    ((TextView) findViewById(R.id.textEndTime)).setTextColor(
                            ThemeUtils.getAttrColor(activity, R.attr.colorWarn2));
                }
                else {
                    ((TextView) findViewById(R.id.textEndTime)).setTextColor(
                            ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                }
            }
            // Result from CreateUserActivity for a new or an edited customer. The cache is
            // reloaded first so the new name can be shown.
            if(requestCode == getResources().getInteger(R.integer.NEW_CUSTOMER_REQUEST)) {

                loadCustomers();

                selectedUserId = data.getLongExtra("user_db_id", -1);

                // A result without a customer id closes this whole screen, not just the customer
                // form.
                if(selectedUserId == -1) {
                    finish();
                }
                else { // add this user to selectedUserIds
                    // The id is appended only when it is not present yet: "" becomes "15", and
                    // "12" becomes "12,15".
                    if (!IdListParser.parseIds(selectedUserIds).contains(selectedUserId)) {
                        // new id
                        if (selectedUserIds.length() == 0)
                            selectedUserIds += selectedUserId;
                        else
                            selectedUserIds += "," + selectedUserId;
                    }

                    // Deferred like the other additions, so the input reset and row rebuild happen
                    // after result handling ends.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            selectedUserId = -1;
                            customerInput.setText("");
                            refreshSelectedUsers(selectedUserIds);
                        }
                    });
                }
            }

            // The id from the servant screen is taken only when no servant was chosen. The button
            // is redrawn either way, and the return skips the branches below.
            if(requestCode == activity.getApplicationContext().getResources().getInteger(R.integer.NEW_SERVANT_REQUEST) ) {
                if(servantId == -1)
                    servantId = data.getLongExtra("servant_db_id",-1L) ;
                showServant(servantId) ;
                return;
            }

            if(requestCode == getResources().getInteger(R.integer.NEW_ATITLEORANDESCR_REQUEST)) {
                // "dcn" names the edited field and "t" carries its text. The text goes into the
                // notes or reference field on a later main-thread pass.
                if(data.getStringExtra("dcn").equals(activity.getString(R.string.key_description))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) findViewById(R.id.editAnnotations)).setText(data.getStringExtra("t"));
                        }
                    });
                }
                else if(data.getStringExtra("dcn").equals(activity.getString(R.string.key_reference_number))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) findViewById(R.id.editRefNumber)).setText(data.getStringExtra("t"));
                        }
                    });
                }
              }


            if(requestCode == activity.getResources().getInteger(R.integer.CUSTOMERSELECT_REQUEST_CODE)) {

                // A result without "iss" changes nothing.
                if(!data.hasExtra("iss"))
                    return ;

                if(!data.getStringExtra("iss").isEmpty()) {
                    ArrayList<Long> updatedUserIdList = IdListParser.parseIds(data.getStringExtra("iss"));
                    for (int i = 0; i < updatedUserIdList.size(); i++) {
                        if (updatedUserIdList.get(i) == -1)
                            updatedUserIdList.remove(i);
                    }
                }

                // The returned list replaces the selection wholesale, even when it is empty. The
                // rows are not rebuilt here.
                selectedUserIds = data.getStringExtra("iss");
             }

            // The service screen returns the chosen code in "svi", and the service list is redrawn
            // at once.
            if(requestCode == serviceRequestCode && data != null && data.hasExtra("svi")) {
                serviceCode = data.getStringExtra("svi") ;

                showServices();
            }

            if(requestCode == activity.getResources().getInteger(R.integer.CUSTOMERSELECTSING_REQUEST_CODE)) {

                // Customers are reloaded before the result is checked, so the cache is fresh even
                // when nothing was picked.
                loadCustomers();

                if(data == null)
                    return ;
                if(!data.hasExtra("pid"))
                    return ;
                // A "pid" of -1 adds nothing.
                if(data.getLongExtra("pid",-1) == -1L)
                    return ;
                long cpid = data.getLongExtra("pid",-1L);
                if (!IdListParser.parseIds(selectedUserIds).contains(cpid)) {
                    // new id
                    if (selectedUserIds.length() == 0)
                        selectedUserIds += cpid;
                    else
                        selectedUserIds += "," + cpid;
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        selectedUserId = -1;
                        customerInput.setText("");
                        refreshSelectedUsers(selectedUserIds);
                    }
                });
            }
        }
    }

    /******************************************************************************************************/
    private void refreshSelectedUsers(String userIdList) {

          LinearLayout.LayoutParams custParams = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
          custParams.topMargin = 0 ;
          custParams.bottomMargin = 0 ;

          ((LinearLayout) findViewById(R.id.addedCustomersLayout)).removeAllViews();

          // get all customers
          ArrayList<PersonRecord> customerList = AppointmentQueries.loadPersons(activity,
                                                                                   dbHelper);

          // convert selected customer id list to ArrayList<Long>
          ArrayList<Long> selectedUserIdsArrayList = IdListParser.parseIds(userIdList);

          // Rows are built in the order loadPersons returns the customers, not in the order of the
          // id list; an id with no matching customer draws nothing.
          if (customerList != null) {
              // add only selected customers
              for (final PersonRecord mUser : customerList) {
                  if (! selectedUserIdsArrayList.contains(mUser.getId()) ) {
                      continue;
                  }
                  // set layout params
                  LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(
                          LinearLayout.LayoutParams.MATCH_PARENT,
                          LinearLayout.LayoutParams.WRAP_CONTENT);
                  // Rows are inset by four bigicon widths on the left and two on the right.
                  hparams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.bigicon) * 4;
                  hparams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.bigicon) * 2;

                  LinearLayout hl = new LinearLayout(activity);
                  hl.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_horizontal),
                          getResources().getDimensionPixelSize(R.dimen.padding_vertical),
                          getResources().getDimensionPixelSize(R.dimen.padding_horizontal),
                          getResources().getDimensionPixelSize(R.dimen.padding_vertical));

                  hl.setLayoutParams(hparams);
                  hl.setOrientation(LinearLayout.HORIZONTAL);
                  hl.setBackgroundResource(R.drawable.hoverstyle);
                  hl.setClickable(true);

                  // Colour strip of the row, taken from the servant stored with the customer.
                  View vv = new View(activity);

                  // set user color
                  ContentValues uinfo =
                          ColorMap.getPeriod(mUser.getValues().getAsLong(activity.getString(R.string.key_cust_servantid)),
                                                                                 activity, dbHelper);

                  // validate color val
                  int userColor = -1;
                  if(uinfo != null)
                     userColor = uinfo.getAsInteger(activity.getString(R.string.key_color));
                  // A customer whose servant has no colour, or no servant record, gets no row at
                  // all, though its id stays in the list and is saved.
                  if (userColor == -1)
                      continue;
                  vv.setBackgroundResource(ColorMap.getColor(activity, userColor));
                  LinearLayout.LayoutParams uparams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.colorColumnWidth),
                          getResources().getDimensionPixelSize(R.dimen.colorcolumnHeight));
                  // The strip's top margin is 0.52 of bigicon, truncated by the int cast: 48 px
                  // gives 24.96 and so 24.
                  uparams.topMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.bigicon) * 0.52F);
                  uparams.bottomMargin = 0;
                  vv.setLayoutParams(uparams);

                  // customer view
                  CustomerItemView cv = new CustomerItemView(activity, mUser.getId());
                  // CustomerItemView carries the customer id along with the name text.
                  cv.setSingleLine();

                  String customerNames = mUser.getValues().getAsString(activity.getString(R.string.key_firstname));
                  customerNames += " " + mUser.getValues().getAsString(activity.getString(R.string.key_lastname));

                  cv.setText("  " + customerNames);

                  ThemeUtils.applyTextAppearance(activity, cv, R.style.rowTxtStyleMono);
                  cv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.colorEventTxt));
                  cv.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.bigicon),
                                 0, activity.getResources().getDimensionPixelSize(R.dimen.bigicon));

                  hl.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {

                          // Stored so that a permission grant can replay this click in
                          // onRequestPermissionsResult.
                          selectedLayout = (LinearLayout) view;
                          boolean havePermissions = true ;
                          // A CALLS_ALLOWED_APPKEY value of "N" opens the dialog with
                          // havePermissions false.
                          if(settingsValues.getAsString(getString(R.string.CALLS_ALLOWED_APPKEY)).trim().equals("N"))
                              havePermissions = false ;

                          // The dialog sends its actions to contactCallback with this customer's
                          // id; that callback handles dialling, SMS, e-mail, removal, the timeline
                          // and editing.
                          ContactDialogHelper.show(activity,
                                  dbHelper, mUser.getValues().getAsString(activity.getString(R.string.key_firstname)) + " " +
                                          mUser.getValues().getAsString(activity.getString(R.string.key_lastname)),
                                  mUser.getValues().getAsString(activity.getString(R.string.key_mobiletel)),
                                  mUser.getId(),
                                  havePermissions, contactCallback, cv) ;
                     }
                  });

                  hl.addView(vv);
                  hl.addView(cv);

                  ((LinearLayout) findViewById(R.id.addedCustomersLayout)).addView(hl, hparams);
             } // customers loop
             ArrayList<Long> updatedUserIdList = IdListParser.parseIds(userIdList);
             for (int i = 0; i < updatedUserIdList.size(); i++) {
                  if (updatedUserIdList.get(i) == -1)
                      updatedUserIdList.remove(i);
             }
        } // if (customerList != null)
    }

    /******************************************************************************************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies ThemeUtils.adjustView so the root layout fits the new configuration.
        super.onConfigurationChanged(newConfig);
        ThemeUtils.adjustView(activity, R.id.rootLayout);
    }

    /******************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeUtils.applyTheme(activity);
        // Android requires requestWindowFeature to run before setContentView, so this order must
        // stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.add_event_activity);

        ThemeUtils.adjustView(activity, R.id.rootLayout);

        // The ad container is shown and filled only when ads were not removed; otherwise it takes
        // no space.
        if(!AdsRemovalChecker.isAdsRemoved(activity)) {
            activity.findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            AdBannerLoader mAdBannerLoader = new AdBannerLoader();
            mAdBannerLoader.loadInto(activity,
                    (LinearLayout) findViewById(R.id.adViewContainer));
           }
        else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }

        dbHelper  = new AppDatabaseHelper(getApplicationContext());
        appointmentTable = getApplicationContext().getResources().getString(R.string.appointments_table_name);

        // Reset for each screen. selectedUserId is static and would otherwise keep a value from an
        // earlier screen.
        selectedUserId = -1L;
        servantId = -1L;

        // -1 means a new appointment; any other value is the row to edit.
        appointmentId = getIntent().getLongExtra("appointment_db_id", -1L) ;

        Intent i =  getIntent() ;
        // Start date and time from the caller; a missing part is -1.
        year = i.getIntExtra("year", -1);
        month = i.getIntExtra("month", -1);
        day = i.getIntExtra("day", -1);
        hour = i.getIntExtra("hour", -1);
        minute = i.getIntExtra("minute", -1);

        // The end fields start at -1 so that loadAppointment or the first onStart fills them.
        endHour = -1; endMinute = -1;
        dateOrTimeChanged = false;
        isAllDay = false;

        // Only a new appointment with a missing start part falls back to the current time. An edit
        // keeps the -1 values so that loadAppointment takes them from the row.
        if(appointmentId == -1L && (hour == -1 || minute == -1 || day == -1 || month == -1 || year == -1)) {

            // dv is the DAY_T_KEY setting, used as a minute step.
            int dv = Integer.parseInt(SettingsManager.getSettingValue(activity, activity.getString(R.string.DAY_T_KEY)));

            year = Calendar.getInstance().get(Calendar.YEAR) ;
            month = Calendar.getInstance().get(Calendar.MONTH) ;
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ;
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) ;
            // The minute is rounded down to a multiple of dv: with dv 15, minute 47 becomes 45.
            minute = (Calendar.getInstance().get(Calendar.MINUTE)/dv)*dv ;
        }

        settingsReader = new SettingsManager(getApplicationContext());
        settingsValues = SettingsManager.loadValues(getApplicationContext());

        // remove or show delete button ...
        if(appointmentId == -1) {
            // A new appointment has no stored row to delete.
            findViewById(R.id.imageBtnRemoveUser).setVisibility(View.GONE);
        }
        else {
            // The confirmation sends its result to deleteCallback, which deletes only on the
            // confirm button.
            findViewById(R.id.imageBtnRemoveUser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialogs.showConfirmDialog(view, "", getString(R.string.delete_appointment_msg),
                              deleteCallback, false) ;
                }
            });
        }

        // First header text; loadAppointment and updateDateViews redraw it later.
        Calendar cc = Calendar.getInstance();
        cc.set(year, month, day, hour,minute,0);
        String dispdate = DateFormatter.formatWeekday(getApplicationContext(), cc) + " - " +
                          DateFormatter.formatDate(getApplicationContext(), cc) + " - " +
                          DateFormatter.formatTime(getApplicationContext(), cc) ;
        ((TextView)findViewById(R.id.tvStartDateEndDate)).setText(dispdate);

        // The date picker gets the current date and the button id as "svi", and answers under the
        // date request code.
        findViewById(R.id.buttonDateText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent= new Intent(getApplicationContext(), DatePickerAct.class);
                mIntent.putExtra("svi", R.id.buttonDateText);
                mIntent.putExtra("y", year);
                mIntent.putExtra("m", month);
                mIntent.putExtra("d", day);
                startActivityForResult(mIntent,
                        13926);
            }
        });

        // The start time picker gets hour, minute, an "mg" of 5 and the text view id as "svi".
        findViewById(R.id.lAStartTime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Integer.parseInt(SettingsManager.getSettingValue(activity, activity.getString(R.string.DAY_T_KEY)));
                Intent mIntent= new Intent(getApplicationContext(), TimePickerDlgAct.class);
                mIntent.putExtra("h", hour);
                mIntent.putExtra("m", minute);
                mIntent.putExtra("mg", 5);
                mIntent.putExtra("svi", R.id.textTime);
                mIntent.putExtra("tt", "");
                startActivityForResult(mIntent,
                        12763);
            }
        });

        // The end time picker gets the end fields and shares the start picker's request code.
        findViewById(R.id.lAEndTime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Integer.parseInt(SettingsManager.getSettingValue(activity, activity.getString(R.string.DAY_T_KEY)));
                Intent mIntent= new Intent(getApplicationContext(), TimePickerDlgAct.class);
                mIntent.putExtra("h", endHour);
                mIntent.putExtra("m", endMinute);
                mIntent.putExtra("mg", 5);
                mIntent.putExtra("svi", R.id.textEndTime);
                mIntent.putExtra("tt", "");
                startActivityForResult(mIntent,
                        12763);
            }
        });

        // Inputs that loadAppointment fills when empty and that saveAppointment writes back
        // trimmed.
        titleInput = findViewById(R.id.titleLayout) ;
        descriptionInput = findViewById(R.id.editAnnotations) ;

        // setup customer input field
        customerInput = findViewById(R.id.autoCompleteCustomers);
        customerInput.setHint(getString(R.string.add_customerHintText));

        // setup add customer button click listener
        findViewById(R.id.ivAddCustomer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                   // With no text and no selected customer, the customer list opens in single-pick
                   // mode with "ppm" true. Otherwise CreateUserActivity opens with selectedUserId,
                   // which is -1 for an unmatched name, and the typed text under the last-name
                   // key.
                   String enteredName = customerInput.getText().toString().trim();
                   if(selectedUserId == -1 && enteredName.isEmpty()) {
                       // no name and no user selected - select from customer list
                        Intent customerSelectIntent = new Intent(getApplicationContext(), CustomersActivity.class);
                        customerSelectIntent.putExtra("ppm", true);
                        startActivityForResult(customerSelectIntent,
                                activity.getApplicationContext().getResources().getInteger(R.integer.CUSTOMERSELECTSING_REQUEST_CODE));
                        return ;
                    }
                Intent mintent = new Intent(getApplicationContext(), CreateUserActivity.class);
                mintent.putExtra("user_db_id", selectedUserId);
                mintent.putExtra(activity.getString(R.string.key_lastname), customerInput.getText().toString().trim());
                startActivityForResult(mintent,
                        activity.getApplicationContext().getResources().getInteger(R.integer.NEW_CUSTOMER_REQUEST));
                }
        });

        // select servant
        findViewById(R.id.buttonServants).setOnClickListener(new View.OnClickListener() {
            // ServantSelector reports the chosen id to servantSelectCallback, which redraws the
            // servant button.
            @Override
            public void onClick(View view) {
                  // show servants
                ServantSelector.show(activity, view, dbHelper,
                        servantSelectCallback) ;
            }
        });
        // edit selected servant
        findViewById(R.id.imageBtnEditServant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the servant editor for the current servant, which may still be -1.
                Intent mintent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                mintent.putExtra("servant_id", servantId);
                startActivityForResult(mintent,
                        activity.getApplicationContext().getResources().getInteger(R.integer.NEW_SERVANT_REQUEST));
             }
        });

        findViewById(R.id.DurationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet lists ActionSheet.appointmentDurations and reports the chosen menu id
                // to durationCallback.
                ActionSheet.show(activity, view,
                        activity.getString(R.string.select_duration),
                        ActionSheet.appointmentDurations,
                        durationCallback);
            }
        });

        // Runs before the panel and picker below are set up, because both need tempAppointmentId.
        if(appointmentId >= 0) {
            tempAppointmentId = appointmentId ;
        }
        else {
            createTempAppointment();
        }
        findViewById(R.id.imageButtonCustomerAssigs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Assignments are added to tempAppointmentId, and the callback refreshes the panel
              // when it exists.
              CustomerPicker mCustomerPicker = new CustomerPicker();
              mCustomerPicker.pick(activity, view, dbHelper,
                     handler, new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message msg) {
                        // refresh assignments
                        if(assignmentsPanel != null) {
                            assignmentsPanel.update(activity, dbHelper,
                                  handler, null,
                                       ((TextView) findViewById(R.id.tVassigs)), tempAppointmentId, true);
                        }
                     return false;
                   }
              },tempAppointmentId);

            }
        });
        // Built once, with the id decided above.
        assignmentsPanel = new DetailsPanel(activity, dbHelper,
                handler, null,((TextView)findViewById(R.id.tVassigs)), tempAppointmentId, true);

        // first and second status icons
        findViewById(R.id.firstStatusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first picker offers eleven statuses, including approved.
                StatusIconHelper.showPicker(activity, view, activity.getString(R.string.show_status_selection_as), R.layout.actionsheetstyle,
                        new int[]{R.id.menuCancelledCE,
                                R.id.menuApproved,
                                R.id.menuDone,
                                R.id.menuPostponed,
                                R.id.menuDenied,
                                R.id.menuPayed,
                                R.id.menuBusy,
                                R.id.menuParameter,
                                R.id.menuPaymentPending,
                                R.id.menuDepositPayed,
                                R.id.menuCustom},
                        firstStatusCallback);
            }
        });
        findViewById(R.id.secondStatusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The second picker, which lacks approved, opens only when AppPermissionChecker
                // reports enabled and the exact alarm permission is granted. Otherwise the
                // permission request is posted and the picker stays closed.
                if(false ==  AppPermissionChecker.isEnabled(activity)) {
                   return ;
                }

                ExactAlarmPermission mExactAlarmPermission = new ExactAlarmPermission();

                // request exact alarm permission
                if(! ExactAlarmPermission.isGranted(activity)) {
                         handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ExactAlarmPermission.request(activity);
                            }
                         });
                  return ;
                }
                StatusIconHelper.showPicker(activity, view, activity.getString(R.string.show_status_selection_as_xt_alarm), R.layout.actionsheetstyle2,
                                      new int[]{R.id.menuCancelledCE,
                                                R.id.menuDone,
                                                R.id.menuPostponed,
                                                R.id.menuDenied,
                                                R.id.menuPayed,
                                                R.id.menuBusy,
                                                R.id.menuParameter,
                                                R.id.menuPaymentPending,
                                                R.id.menuDepositPayed,
                                                R.id.menuCustom},
                                       secondStatusCallback);
              }
        });

        // only for new appointment, set default status according to settings...
        if(appointmentId == -1) {
            // Defaults come from settings; a missing or non-numeric value leaves -1.
            firstStatus = -1;
            try {
               firstStatus =
                    Integer.parseInt(SettingsManager.getSettingValue(activity, getString(R.string.DEFAULT_FIRST_STATUS)));
            }
            catch(Exception E) { }
            ((TextView)findViewById(R.id.tVfirstStatus)).setText(StatusIconHelper.getLabel(activity, firstStatus));
            updateFirstStatusIcon() ;
            secondStatus = -1;
            try {
                secondStatus =
                        Integer.parseInt(SettingsManager.getSettingValue(activity, getString(R.string.DEFAULT_SECOND_STATUS)));
            }
            catch(Exception E) { }
            ((TextView)findViewById(R.id.tVsecondStatus)).setText(StatusIconHelper.getLabel(activity, secondStatus));
            updateSecondStatusIcon();
        }

        // hide alarm status, if we have no permissions for it...
        if(false ==  AppPermissionChecker.isEnabled(activity) ||
                settingsValues.getAsString(activity.getString(R.string.CALLS_ALLOWED_APPKEY)).trim().equals("N")) {
            // The alarm status row and its button are hidden when AppPermissionChecker is not
            // enabled or calls are disallowed in settings.
            findViewById(R.id.alarmstatusll).setVisibility(View.GONE);
            findViewById(R.id.secondStatusButton).setVisibility(View.GONE);
        }

        // delimiter insertion
        findViewById(R.id.ibInsertDelimiter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.editAnnotations)).append("\n------\n");

            }
        });

        // Appends " * date  time *  " to the notes, using the device's date and time formats.
        findViewById(R.id.ibInsertDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat mDateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.editAnnotations)).append(" * " +
                        mDateFormat.format(new Date()) + "  "+mTimeFormat.format(new Date())+" *  ");
            }
        });

        // insert delimiter into reference number
        findViewById(R.id.ibInsertDelimiter1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.editRefNumber)).append("\n------\n");
            }
        });

        // insert stamp into reference number
        findViewById(R.id.ibInsertDate1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same stamp, appended to the reference number field.
                DateFormat mDateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.editRefNumber)).append(" * " +
                        mDateFormat.format(new Date()) + "  "+mTimeFormat.format(new Date())+" *  ");
        }
        });

        // A long press on a delimiter button opens its field in the full-screen text editor, which
        // returns the text under NEW_ATITLEORANDESCR_REQUEST ("dcn" names the field, "t" the text).
        View.OnLongClickListener textEditorStarter = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The notes delimiter opens the notes field in the editor; the other delimiter
                // opens the reference number.
                boolean notes = v.getId() == R.id.ibInsertDelimiter;
                Intent editor = new Intent(getApplicationContext(), EditDescrTextAct.class);
                editor.putExtra("dcn2", getString(notes ? R.string.key_description : R.string.key_reference_number));
                editor.putExtra("t", ((EditText) findViewById(notes ? R.id.editAnnotations : R.id.editRefNumber)).getText().toString());
                startActivityForResult(editor, getResources().getInteger(R.integer.NEW_ATITLEORANDESCR_REQUEST));
                // Returning true consumes the long press, so no click follows it and no delimiter
                // is inserted.
                return true;
            }
        };
        findViewById(R.id.ibInsertDelimiter).setOnLongClickListener(textEditorStarter);
        findViewById(R.id.ibInsertDelimiter1).setOnLongClickListener(textEditorStarter);

        findViewById(R.id.servicesEditbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service picker gets the current code in "svi".
                Intent ss = new Intent(getApplicationContext(), ServiceSelectAct.class);
                ss.putExtra("svi", serviceCode);
                startActivityForResult(ss, serviceRequestCode);
            }
        });

        // The overlay stays hidden until a save starts.
        findViewById(R.id.translucentLayout).setVisibility(View.GONE);

        // Save button click listener
        findViewById(R.id.imageBtnSave).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The overlay is shown first and the save is posted 20 ms later, giving the
                // overlay time to draw. Any exception from saveAppointment is caught and dropped.
                findViewById(R.id.translucentLayout).setVisibility(View.VISIBLE);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                          try {
                            saveAppointment(v);
                          } catch (Exception ignored) { }
                    }
                }, 20);
             }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                   // The back button runs only the cancel branch of saveAppointment.
                   saveAppointment(v);
            }
        });

        // advertisement insertion and load
        setupHelper = new AdHelper( );
        setupHelper.initialize(activity);
    }

    /******************************************************************************************************/
    @Override
    protected void onDestroy() {
        // The panel is hidden and the placeholder row reset before the database helper is closed,
        // because the reset writes through dbHelper.
        if(assignmentsPanel != null)
           assignmentsPanel.hide();
        if(appointmentId == -1)
            cleanupTempAppointment();
        if (adView != null)
            adView.destroy();
        if(dbHelper != null)
           dbHelper.close();
        super.onDestroy();
    }

    /******************************************************************************************************/
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /******************************************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

          // When PermissionHelper.handleResult returns 0 for any request except notifications, the
          // last tapped customer row is clicked again once, reopening its contact dialog.
          if (PermissionHelper.handleResult(activity,
                  new Handler(), requestCode, permissions, grantResults) == 0) {

                 if(requestCode != PermissionHelper.NOTIFICATIONS_REQUEST) {
                     if (selectedLayout != null) {
                         selectedLayout.performClick();
                         selectedLayout = null;
                     }
                 }
           }
          else {
              // Otherwise a notification request on Android 13 or later opens the app's
              // notification settings.
              if(requestCode == PermissionHelper.NOTIFICATIONS_REQUEST)  {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                       Intent intent = new Intent();
                       intent.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                       intent.putExtra( Settings.EXTRA_APP_PACKAGE, getPackageName());
                       startActivityForResult(intent, 9999);
                  }
              }
          }
       }

    /******************************************************************************************************/
    private int requestRequiredPermissions() {
        // Returns 1 when it opened a settings screen, a permission prompt or an info dialog. It
        // returns 0 when nothing was needed or no status is set. Each branch that returns 1 hides
        // the save overlay so the screen stays usable.
        if(firstStatus!=-1 || secondStatus != -1) {

            // request exact alarm permission
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  // canScheduleExactAlarms exists from Android 12. Without that permission, the
                  // app's exact-alarm settings screen opens first.
                  AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                  if(false == alarmManager.canScheduleExactAlarms() ) {
                      Intent intent = new Intent();
                      intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      // The package URI points the settings screen at this app.
                      intent.setData(Uri.parse("package:" + getPackageName()));
                      (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                      startActivityForResult(intent, exactAlarmRequestCode);
                      return 1 ;
                  }
            }
            if(firstStatus!=-1) {
                   // For a first status, Android 13 and later first goes through
                   // PermissionHelper.requestIfNeeded.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && true == PermissionHelper.requestIfNeeded(this, handler, 6)) {
                       try {
                           (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                       }
                       catch(Exception ignored) {}
                       return 1;
                   }
                   // If notifications are still off, the app's notification settings open.
                   if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                       try {
                           (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                       }
                       catch(Exception ignored) {}
                       Intent intent = new Intent();
                       intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                       intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                       startActivityForResult(intent, 9999);
                       return 1;
                   }
            }
            // When NotificationChecker reports access off, an info dialog asks for it, and its
            // button calls requestAccess.
            NotificationChecker notificationChecker = new NotificationChecker();
            if (false == notificationChecker.areEnabled(activity)) {
                ThemeUtils.showInfoDialog(activity,
                        activity.getString(R.string.please_select_status),
                        null, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                  notificationChecker.requestAccess(activity);
                                return false;
                            }
                        });
                try {
                    (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                }
                catch(Exception ignored) {}
                return 1 ;
            }

            // request alarm permission - second time if necessary
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A second exact-alarm check, started without waiting for a result.
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()) {
                    Intent armintent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    try {
                        (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                    }
                    catch(Exception ignored) { }
                    activity.startActivity(armintent);
                    return 1;
                }
            }
        }
        return 0 ;
    }

    /******************************************************************************************************/
    /******************************************************************************************************/
    public boolean saveAppointment(View v) {
        // One intent serves both result kinds. The y/m/d extras are added only after a date or
        // time change.
        Intent resultIntent = new Intent();
        if(v.getId() ==  R.id.imageBtnSave) {

            /** check duration and servant allocation */
            if(DateFormatter.getDurationMinutes(hour, minute, endHour, endMinute) <= 0) {
                ((TextView)findViewById(R.id.textEndTime)).
                        setTextColor(ThemeUtils.getAttrColor(activity, R.attr.colorWarn2));
                findViewById(R.id.translucentLayout).setVisibility(View.GONE);
                // A save is rejected while DateFormatter.getDurationMinutes of the four time fields is not
                // positive. The end label turns to the warning colour and the overlay is hidden so
                // the screen stays usable.
                return false ;
            }

            // With no servant, the save stops without a message.
            if(servantId == -1) { // no servant...
                findViewById(R.id.translucentLayout).setVisibility(View.GONE);
                return false ;
            }

            ContentValues stinfo = ColorMap.getPeriod(servantId, activity, dbHelper) ;

            // A servant with no service groups gets a message. true is returned, but nothing is
            // written.
            if(stinfo == null || stinfo.getAsInteger(getString(R.string.key_servicegrps)) == 0) {
                ThemeUtils.showMessage(activity, getString(R.string.servant_selectservicefirst));
                findViewById(R.id.translucentLayout).setVisibility(View.GONE);
                (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                return true ;
            }

            // A return value of 1 means a settings screen or prompt was started. Stop the save;
            // the next save runs the checks again.
            if(firstStatus!=-1 || secondStatus != -1) {
              if( 1 == requestRequiredPermissions()) {
                    permissionsAsked = true;
                    return false;
              }
            }

            if (   AppPermissionChecker.isEnabled(activity)) {
                if(secondStatus != -1) {
                    ExactAlarmPermission mExactAlarmPermission = new ExactAlarmPermission();
                   if(! ExactAlarmPermission.isGranted(activity)) {
                        handler.post(new Runnable() {
                             @Override
                             public void run() {
                                ExactAlarmPermission.request(activity);
                             }
                        });
                        // The permission request is posted and the save ends without writing.
                        return true ;
                    }
                    // When ExactAlarmPermission.isCompanionReady is false, an activity named from
                    // PHONE_APP_ACTIVITY_CLASSNAME plus ".ItemsListAct" is started with "po" true
                    // and the current theme, and nothing is saved.
                    if (!ExactAlarmPermission.isCompanionReady(activity)) {
                        Intent channelCreationCompletionIntent = new Intent();
                        channelCreationCompletionIntent.setClassName(activity.getString(R.string.PHONE_APP_ACTIVITY_CLASSNAME),
                                activity.getString(R.string.PHONE_APP_ACTIVITY_CLASSNAME) + ".ItemsListAct");
                        channelCreationCompletionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        channelCreationCompletionIntent.putExtra("po", true);
                        channelCreationCompletionIntent.putExtra("thi", ThemeUtils.getSavedIndex(activity));
                        activity.startActivity(channelCreationCompletionIntent);
                        (findViewById(R.id.translucentLayout)).setVisibility(View.GONE);
                        return true;
                    }
                }
            }
            // A duration under 5, such as the -1 sentinel, becomes the DAY_T_KEY step.
            if(durationMinutes < 5)
                durationMinutes = settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.DAY_T_KEY));

            ContentValues newappointmentEntry = new ContentValues();

            if(dateOrTimeChanged == true) {
                resultIntent.putExtra("y", year);
                resultIntent.putExtra("m", month);
                resultIntent.putExtra("d", day);
            }

            newappointmentEntry.clear();

            // The month is stored zero-based, as it is held in the fields.
            newappointmentEntry.put(getResources().getString(R.string.key_year), year);
            newappointmentEntry.put(getResources().getString(R.string.key_month), month);
            newappointmentEntry.put(getResources().getString(R.string.key_day), day);
            newappointmentEntry.put(getResources().getString(R.string.key_starthour), hour) ;
            newappointmentEntry.put(getResources().getString(R.string.key_startminute), minute);
            newappointmentEntry.put(getResources().getString(R.string.key_endhour), endHour);
            newappointmentEntry.put(getResources().getString(R.string.key_endminute), endMinute);
            // The duration column is written as -1; the span lives in the start and end fields.
            newappointmentEntry.put(getResources().getString(R.string.key_appointmentduration), -1);
            newappointmentEntry.put(getResources().getString(R.string.key_title), titleInput.getText().toString().trim());
            newappointmentEntry.put(getResources().getString(R.string.key_description), descriptionInput.getText().toString().trim());
            newappointmentEntry.put(getResources().getString(R.string.key_servantid), servantId);
            newappointmentEntry.put(getResources().getString(R.string.key_firststatus), firstStatus);
            newappointmentEntry.put(getResources().getString(R.string.key_secondstatus), secondStatus);
            newappointmentEntry.put(getResources().getString(R.string.key_reference_number),((EditText)findViewById(R.id.editRefNumber)).
                    getText().toString().trim());
            newappointmentEntry.put(getResources().getString(R.string.key_userid), selectedUserIds);
            // service code if any
            if(!serviceCode.equals("?")) {
                newappointmentEntry.put(getResources().getString(R.string.key_servicecode), serviceCode);
            }

            // After a date or time change, the row is marked not all-day, so an all-day entry that
            // was moved becomes a timed one.
            if(dateOrTimeChanged) {
                newappointmentEntry.put(getApplicationContext().getResources().getString(R.string.key_allday), getApplicationContext().getResources().getInteger(R.integer.ALLDAY_FALSE_EVENT));
            }

            // edit stuff

            if(appointmentId != -1) {

               // on date/time change: disable old alarms...
               if(dateOrTimeChanged == true && isAllDay == false) {
                     // For a changed date or time, old alarms are cancelled before the row is
                     // updated and set again after it. All-day entries skip the cancel but still
                     // get the set.
                     AlarmScheduler.scheduleAlarm(appointmentId, AlarmScheduler.MODE_CANCEL, activity, dbHelper);
               }

               IdListParser.updateAppointment(appointmentId, newappointmentEntry, activity, dbHelper);

               // on date/time change: activate alarms...
               if(dateOrTimeChanged == true)
                  AlarmScheduler.scheduleAlarm(appointmentId, AlarmScheduler.MODE_SET, activity, dbHelper);
            }
            // save stuff
            else {
               // remove insert lock
               ContentValues tempEntry = IdListParser.loadAppointment(tempAppointmentId, activity, dbHelper);
               // The placeholder's deleted and lock values are copied into the new row. The
               // placeholder is then reset so the next new appointment can reuse it.
               if(tempEntry != null &&  tempEntry.size() >  0) {
                   newappointmentEntry.put(getString(R.string.appointment_deleted), tempEntry.getAsLong(getString(R.string.appointment_deleted)));
                   newappointmentEntry.put(getString(R.string.appointment_recordlock), tempEntry.getAsLong(getString(R.string.appointment_recordlock)));
                   cleanupTempAppointment();
               }

               newappointmentEntry.put(getApplicationContext().getResources().getString(R.string.key_allday),
                       getApplicationContext().getResources().getInteger(R.integer.ALLDAY_FALSE_EVENT));

               // The new row's id drives the alarm set below.
               long dbrowid = IdListParser.insertAppointment(newappointmentEntry, activity, dbHelper);

               DbLockHelper.initialize(activity);
               DbLockHelper.update(activity);

               // A new appointment always sends a change notification.
               new ChangeNotifier().notifyChanged(activity, System.currentTimeMillis(),2);

               // activate alarms...
               AlarmScheduler.scheduleAlarm(dbrowid, AlarmScheduler.MODE_SET, activity, dbHelper);
            }

            DbSyncer mDbSyncer = new DbSyncer() ;
            // The database is synced after both an update and an insert.
            mDbSyncer.syncDatabase(getApplicationContext(), dbHelper) ;

            // The empty branch covers new appointments and edits whose snapshot fields all match.
            // Only an edit that changed date, start, end, duration, servant or all-day sends a
            // notification: moving an edit from 9:00 to 10:00 makes initialHour 9 differ from hour
            // 10. Title, notes and status changes do not notify.
            if(appointmentId < 0
                    || ((initialYear == null || initialYear == year)
                    && (initialMonth == null || initialMonth == month)
                    && (initialDay == null || initialDay == day)
                    && (initialHour == null || initialHour == hour)
                    && (initialMinute == null || initialMinute == minute)
                    && (initialEndHour == null || initialEndHour == endHour)
                    && (initialEndMinute == null || initialEndMinute == endMinute)
                    && (initialDuration == null || initialDuration == durationMinutes)
                    && (initialServantId == null || initialServantId == servantId)
                    && (initialAllDay == null || initialAllDay == isAllDay)))
             {
            } // an edited event only notifies when date, time, etc. changed
            else {
                new ChangeNotifier().notifyChanged(
                        activity, System.currentTimeMillis(),2);
            }

            this.setResult(RESULT_OK, resultIntent);
            finish();
        } // save button - OK click

        if(v.getId() ==  R.id.back_button) {
            // The cancel returns RESULT_CANCELED with both ids set to -1.
            resultIntent.putExtra("appointment_db_id", -1L);
            resultIntent.putExtra("user_id", -1L);
            activity.setResult(RESULT_CANCELED, resultIntent);
            finish();
        }

        // Reached after either button; the earlier exits return false or true as noted above.
        return true;
    }

    /******************************************************************************************************/
    private void cleanupTempAppointment() {
        // Only the placeholder row of a new appointment is reset. Keep the DbLockHelper.setLocking calls
        // with 0 and 1 around the write.
        if(appointmentId >= 0)
           return ;

        // The placeholder is reset by zeroing its deleted and lock columns.
        ContentValues mentry = new ContentValues();
        mentry.put(getString(R.string.appointment_deleted),0);
        mentry.put(getString(R.string.appointment_recordlock),0);

        DbLockHelper.setLocking(activity, dbHelper,0);
        IdListParser.updateAppointment(tempAppointmentId, mentry, activity, dbHelper);
        DbLockHelper.setLocking(activity, dbHelper,1);
    }

    /******************************************************************************************************/
    private void createTempAppointment() {
        // The placeholder always uses row id 0; an existing non-empty row 0 is reused as it is.
        tempAppointmentId = 0 ;

        ContentValues tempEntry = IdListParser.loadAppointment(tempAppointmentId, activity, dbHelper);
        if(tempEntry != null && tempEntry.size() != 0)
          return ; // already created
        if( tempEntry == null)
            tempEntry = new ContentValues() ;

        tempEntry.clear();
        // A fresh row is inserted with _id 0 between the lock calls, and the id the insert returns
        // becomes tempAppointmentId.
        tempEntry.put("_id", 0);

        DbLockHelper.setLocking(activity, dbHelper,0);
        tempAppointmentId = IdListParser.insertAppointment(tempEntry, activity, dbHelper);
        DbLockHelper.setLocking(activity, dbHelper,1);
    }

    /******************************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();

        // The checks run on resume until they have opened a settings screen or prompt. After that
        // only a save asks again, so a setting the user declined does not reopen on every resume.
        if((firstStatus!=-1 || secondStatus != -1) && !permissionsAsked)
           permissionsAsked = 1 == requestRequiredPermissions();

        if (adView != null)
            adView.resume();
    }

    /******************************************************************************************************/
    @Override
    protected void onStart() {
        super.onStart();

        // Settings are reloaded on each start so changes made in other screens apply.
        settingsValues = SettingsManager.loadValues(getApplicationContext());

        // Customers are reloaded too, so names created elsewhere appear in the suggestions.
        loadCustomers();

        this.setTitle(getApplicationContext().getResources().getString(R.string.add_event_title));
        // An edit fills still-unset fields from the row; a new appointment applies defaults once.
        if(appointmentId != -1) {
            loadAppointment(appointmentId);
        }
        else {
            // LAST_DURATION of 0 falls back to the DAY_T_KEY setting. Element 0 of DateFormatter.getEndTime
            // becomes the end hour and element 1 the end minute.
            if(durationMinutes == -1) { // only first run...
                if(settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.LAST_DURATION)) == 0)
                    durationMinutes = settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.DAY_T_KEY));
                else
                    durationMinutes = settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.LAST_DURATION));

                endHour = DateFormatter.getEndTime(hour, minute, durationMinutes)[0] ;
                endMinute = DateFormatter.getEndTime(hour, minute, durationMinutes)[1] ;
            }
            // "-1" means nothing is selected yet: the list starts empty, so added ids do not follow a "-1".
            if(selectedUserIds.equals("-1"))
               refreshSelectedUsers(selectedUserIds = "");
            else
               refreshSelectedUsers(selectedUserIds);

            // A new appointment with no picked service saves an empty code rather than leaving the
            // column out.
            if(serviceCode.equals("?"))
               serviceCode ="";

            // The default servant comes from ContactLookup.getDefaultServantId only when none is chosen.
            if(servantId == -1)
               servantId = ContactLookup.getDefaultServantId(getApplicationContext());
        }
        // The servant, services and duration label are redrawn on every start, in both modes.
        showServant(servantId);
        showServices();
        updateTimeView();
        // A -2 left here means an edit whose row was not found; it becomes -1, meaning no status.
        if(firstStatus == -2) {
            firstStatus = -1 ;
            ((TextView)findViewById(R.id.tVfirstStatus)).setText(StatusIconHelper.getLabel(activity, firstStatus));
            updateFirstStatusIcon() ;
        }
        if(secondStatus == -2) {
            secondStatus = -1 ;
            ((TextView)findViewById(R.id.tVsecondStatus)).setText(StatusIconHelper.getLabel(activity, secondStatus));
            updateSecondStatusIcon();
        }

        // Runs last so the header keeps any "**" markers that loadAppointment set.
        updateDateViews();
    }

    /******************************************************************************************************/
    private void setupCustomerSuggestions() {
        // With no customers, the previous adapter and listeners stay in place.
        if (customerNames.isEmpty()) {
            return;
        }
        // get values
        int nsize = 0;
        // The array holds every cached name, trimmed, in the map's iteration order.
        suggestionNames = new String[customerNames.size()];
        for (String name: (Collection<String>) customerNames.values()
             ) {
            suggestionNames[nsize] = name.trim();
            ++nsize;
        }

        customerInput = findViewById(R.id.autoCompleteCustomers);

        // SearchableListAdapter gets both the names and the id map.
        suggestionAdapter = new SearchableListAdapter(this, android.R.layout.simple_dropdown_item_1line,
                suggestionNames, customerNames);
        customerInput.setAdapter(suggestionAdapter);

        customerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView adView, View view, int position, long arg3) {
                                                         // Each cached entry whose trimmed name equals the
                                                         // tapped suggestion is added, because the loop does
                                                         // not stop at the first match. Two customers sharing
                                                         // a name are both added.
                                                         for (Map.Entry<Long,String> entry: (Set<Map.Entry<Long,String>>) customerNames.entrySet()) {
                                                              if(((String)suggestionAdapter.getItem(position)).equals(entry.getValue().trim())) {
                                                                     selectedUserId = entry.getKey();
                                                                     // customer added
                                                                     if (!IdListParser.parseIds(selectedUserIds).contains(selectedUserId)) {
                                                                                if (selectedUserIds.length() == 0)
                                                                                     selectedUserIds += selectedUserId;
                                                                                else
                                                                                     selectedUserIds += "," + selectedUserId;
                                                                     }
                                                                     // Posted so the field is cleared and the rows
                                                                     // rebuilt after the click finishes; the keyboard is
                                                                     // then hidden and focus removed.
                                                                     Handler handler = new Handler();
                                                                     handler.post(new Runnable() {
                                                                               @Override
                                                                               public void run() {
                                                                               selectedUserId = -1;
                                                                               customerInput.setText("");
                                                                               refreshSelectedUsers(selectedUserIds);
                                                                                InputMethodManager imm =
                                                                                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                                                                imm.hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
                                                                                customerInput.clearFocus();
                                                                               }
                                                                     });
                                                              }
                                                         }
                                                     }
                                                 }
        );

        // customer input change listener
        customerInput.removeTextChangedListener(customerWatcher);
        // The previous watcher was removed just above, so one watcher stays on the field.
        customerInput.addTextChangedListener(customerWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

                // Searches the cache for an exact trimmed match. Empty text shows the add icon,
                // and unknown text shows the add-customer icon. A match shows the value icon, sets
                // selectedUserId and hides the keyboard.
                String customerNameToBeChecked = customerInput.getText().toString();

                if(customerNameToBeChecked == null)
                    return ;

                long customerId = -1;

                customerNameToBeChecked = customerNameToBeChecked.trim();

                // search name in customer list
                for (Map.Entry<Long,String> entry: (Set<Map.Entry<Long,String>>) customerNames.entrySet()) {
                    if(customerNameToBeChecked.equals(entry.getValue().trim())) {
                        customerId = entry.getKey();
                        break;
                    }
                }

                // if name not found
                if(customerId == -1 && customerNameToBeChecked.isEmpty()) {
                    // set icon to add customer
                    ((ImageView) findViewById(R.id.ivAddCustomer)).setImageResource(
                            ThemeUtils.getAttrResourceId(activity, R.attr.add_icon));

                    return;
                }
                if(customerId == -1 && !customerNameToBeChecked.isEmpty()) {
                    // set icon to add customer
                    ((ImageView) findViewById(R.id.ivAddCustomer)).setImageResource(
                            ThemeUtils.getAttrResourceId(activity, R.attr.hz_menu_add_customer));

                    return;
                }
                // if customer selected...
                ((ImageView)findViewById(R.id.ivAddCustomer)).setImageResource(
                        ThemeUtils.getAttrResourceId(activity, R.attr.value_icon));
                selectedUserId = customerId;

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        customerInput.getWindowToken(), 0);

                customerInput.clearFocus();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged on each edit, so selectedUserId falls
                // back to -1 and only an exact name match sets it again. Typing part of a name
                // leaves it at -1.
                selectedUserId = -1;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        });
    } // setup customer suggestions
}
