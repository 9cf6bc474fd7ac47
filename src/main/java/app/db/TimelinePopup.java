/*
 * Builds and shows a popup that lists the people linked to one appointment and lets the user
 * message them or open related screens. showPopup loads the appointment and sets the shared
 * formattedTime and the day of week through setCalendarFromValues. It then adds one row per person
 * id parsed from the appointment's id list, choosing the row type from whoCalled, mode and the
 * number of people. With whoCalled 2 and several people, each row gets a PersonCheckBox, and the
 * exec button uses countSelected, collectSelectedContacts and buildMessageText to send one message
 * to every checked person. buildMessageText reads formattedTime, so setCalendarFromValues must run
 * before any send.
 */
package app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import dialogs.ItemMenuPopup;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.timeline.ActTimeLine;
import widgets.PersonCheckBox;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class TimelinePopup {



    /**
     * Written by setCalendarFromValues on each showPopup call and read by buildMessageText when a
     * send is clicked; being static, it holds the time of the most recently opened popup for every
     * open popup.
     */
    private static String formattedTime = "";


    /**
     * Walks each LinearLayout child of the contacts container and, inside it, each checked
     * PersonCheckBox. For each one it loads the person and appends the SMS column (mode 3) or the
     * email column (mode 4), joined by a bare comma. Example: two checked people with email values
     * x and y in mode 4 give "x,y". Any other mode selects an empty column name, so nothing is
     * appended and the result is "". Only direct children of the row layouts are checked, which is
     * where showPopup puts the boxes.
     */
    private static String collectSelectedContacts(View dialogView, Activity activity, AppDatabaseHelper database,

                                                  int mode) {
        //collect contacts

        String result = "";
        String column = "";

        for (int x = 0; x < ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildCount(); x++) {

            if (((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x);

                for (int y = 0; y < layout.getChildCount(); y++) {
                    if (layout.getChildAt(y) instanceof PersonCheckBox) {

                        // we have our Person CheckBoxes
                        if (((PersonCheckBox) layout.getChildAt(y)).isChecked()) {

                            ContentValues person =
                                    AppointmentQueries.getCustomer(((PersonCheckBox) layout.getChildAt(y)).id, activity, database);

                            if (person != null) {

                                if (mode == 3) {

                                    column = activity.getString(R.string.CITypeColSMS);

                                } else  if (mode == 4) {

                                    column = activity.getString(R.string.CITypeColEmail);

                                } else {
                                    column = "";
                                }

                                // The trimmed-length check is what makes other modes skip the
                                // append, because their column name is empty.
                                if (column.trim().length() > 0) {

                                    // The comma goes only between values, so a single match gives
                                    // just that value and no match gives an empty string.
                                    if (result.length() > 0) {
                                        result += ",";
                                    }

                                    result += person.getAsString(column);

                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the same walk as collectSelectedContacts, but joins formatPersonName results with ", "
     * (comma and space). The mode is passed through unchanged.
     */
    private static String collectSelectedDetails(View dialogView, Context context, AppDatabaseHelper database,

                                                 int mode) {
        //collect contacts

        String result = "";

        for (int x = 0; x < ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildCount(); x++) {

            if (((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x);

                for (int y = 0; y < layout.getChildCount(); y++) {
                    if (layout.getChildAt(y) instanceof PersonCheckBox) {

                        // we have our Person CheckBoxes
                        if (((PersonCheckBox) layout.getChildAt(y)).isChecked()) {

                            ContentValues person =
                                    AppointmentQueries.getCustomer(((PersonCheckBox) layout.getChildAt(y)).id, context, database);

                            if (person != null) {


                                // The separator goes only between entries, so one checked person
                                // yields that person's text alone and none yields an empty string.
                                if (result.length() > 0) {
                                    result += ", ";
                                }

                                result += AppointmentQueries.formatPersonName(context, database,

                                    ((PersonCheckBox) layout.getChildAt(y)).id,

                                        mode);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Counts checked boxes whose person row exists. The exec button uses this to skip sending when
     * it is zero. The select-all box (id -1) is visited as well and counts only if getCustomer finds
     * a row for -1.
     */
    private static int countSelected(View dialogView, Activity activity, AppDatabaseHelper database) {
        int result = 0;
        for (int x = 0; x < ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildCount(); x++) {

            if (((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x);

                for (int y = 0; y < layout.getChildCount(); y++) {
                    if (layout.getChildAt(y) instanceof PersonCheckBox) {

                        // we have our Person CheckBoxes
                        if (((PersonCheckBox) layout.getChildAt(y)).isChecked()) {

                            ContentValues person =
                                    AppointmentQueries.getCustomer(((PersonCheckBox) layout.getChildAt(y)).id, activity, database);

                            if (person != null) {
                                result = result + 1;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills the settings template by replacing placeholder strings in this order: time, date,
     * names, phones, then the group name setting. The date is packed from the appointment's start
     * year, month, day and day-of-week columns. With exactly one person, names and phones come
     * from that person's row. Otherwise only one list placeholder is filled from the checked
     * boxes. Names win when both placeholders appear, and the remaining placeholder is replaced by
     * an empty string.
     */
    private static String buildMessageText(View dialogView, Context context, ArrayList<Long> persons, ContentValues appointment, AppDatabaseHelper database) {

        // get message template
        String MessageText = SettingsManager.getSettingValue(context, context.getString(R.string.SettingsSMSConfirmationEntry));

        // replace placeholder with time
        MessageText = MessageText.replace(context.getString(R.string.price_confirm_sms_time),

                formattedTime);


        // replace placeholder with date
        MessageText = MessageText.replace(context.getString(R.string.price_confirm_sms_date),

                DateFormatter.formatPacked(context,

                        DateFormatter.pack(appointment
                                        .getAsInteger(context.getString(R.string.CITypeTestColumnStartYear)),

                                appointment
                                        .getAsInteger(context.getString(R.string.CITypeTestColumnStartMonth)),

                                appointment
                                        .getAsInteger(context.getString(R.string.CITypeTestColumnStartDayInMonth)),

                                appointment
                                        .getAsInteger(context.getString(R.string.CITypeTestColumnDayOfWeek)))));


        // Empty defaults make the replace calls below remove any placeholder that has no data, for
        // example when the single person's row is missing or empty.
        String nameStr = "";
        String phoneStr = "";

        if (persons.size() == 1) {

            ContentValues person =
                    AppointmentQueries.getCustomer(persons.get(0), context, database);

            if (person != null && person.size() > 0) {

                nameStr = person.getAsString(context.getString(R.string.CITypeColName));
                phoneStr = person.getAsString(context.getString(R.string.CITypeColPhone));
            }

        } else {
            // not exactly one person

            // can we substitute the name-placeholder with a ' concatenated list of names' ?
            if (MessageText.contains(context.getString(R.string.price_confirm_sms_names))) {

                // The list comes from the checked boxes, not from persons, so with several people
                // only ticked ones appear.
                nameStr = collectSelectedDetails(dialogView, context, database, 2);
            }

            // can we substitute the placeholder by a list of phone numbers?
            else if (MessageText.contains(context.getString(R.string.price_confirm_sms_phones))) {

                phoneStr = collectSelectedDetails(dialogView, context, database, 2);
            }
        }

        MessageText = MessageText.replace(context.getString(R.string.price_confirm_sms_names),
                nameStr);

        MessageText = MessageText.replace(context.getString(R.string.price_confirm_sms_phones),
                phoneStr);

        MessageText = MessageText.replace(context.getString(R.string.price_confirm_sms_group_name),
                SettingsManager.getSettingValue(context, context.getString(R.string.SettingsDesignGroupCompanyName)));

        return MessageText;
    }


    /**
     * Sets start to the stored start year, month, day, hour and minute, then writes the resulting
     * Calendar.DAY_OF_WEEK back into the appointment so buildMessageText can pack it into the
     * date. Calendar counts months from 0, so the stored month must follow that. A lenient
     * Calendar rolls values over; for example, day 32 of month 0 becomes day 1 of month 1.
     */
    private static void setCalendarFromValues(Context context, ContentValues appointment, Calendar start) {
        // Seconds are cleared separately because the five-argument set leaves the SECOND field
        // untouched.
        start.set(Calendar.SECOND, 0);
        start.set(appointment.getAsInteger(context.getString(R.string.CITypeTestColumnStartYear)),

                appointment.getAsInteger(context.getString(R.string.CITypeTestColumnStartMonth)),

                appointment.getAsInteger(context.getString(R.string.CITypeTestColumnStartDayInMonth)),

                appointment.getAsInteger(context.getString(R.string.CITypeTestColumnStartHour)),

                appointment.getAsInteger(context.getString(R.string.CITypeTestColumnStartMinute)));
        appointment.put(context.getString(R.string.CITypeTestColumnDayOfWeek), start.get(Calendar.DAY_OF_WEEK));

        // Stored for the later send clicks, which build the message after this method has
        // returned.
        formattedTime = DateFormatter.format(context, start);
    }

    /**
     * whoCalled, mode and persons.size() pick the header, the row type and whether the exec button
     * is used. whoCalled 2 gives send rows: checkboxes for several people, or one directly
     * clickable row for a single person. whoCalled 1 gives rows whose click action depends on
     * menuResId. mode 3 selects SMS values, mode 4 email values, and mode 5 hides the exec button.
     */
    public static void showPopup(final Activity activity, final AppDatabaseHelper database, final SettingsManager appSettings,

                                 final int whoCalled, final int mode, final long appointmentId,

                                 final Handler.Callback call, final int menuResId, View anchor) {

        ItemMenuPopup popup = new ItemMenuPopup();
        popup.create(activity, R.layout.mi_popup);

        final View dialogView = popup.getContentView();
        final PopupWindow popupWindow = popup.getPopupWindow();

        LinearLayout popupLayout = dialogView.findViewById(R.id.rb_grp_ph_contacts);
        // The layout's own children are removed so only the rows built here appear.
        popupLayout.removeAllViews();

        final ContentValues appointment =
                IdListParser.loadAppointment(appointmentId, activity, database);

        // A missing appointment returns before show, so no popup appears.
        if (appointment == null) {
            return;
        }

        Calendar start = Calendar.getInstance();

        // Must run before any click handler, since it sets formattedTime and the day-of-week
        // column that buildMessageText reads.
        setCalendarFromValues(activity, appointment, start);

        // whoCalled 1 is checked first, so whoCalled 1 with mode 3 or 4 gets this prompt header
        // rather than the send header. Mode 5 gets its own header for any whoCalled value.
        if (whoCalled == 1 && mode != 5) {
            popup.setHeader(activity.getString(R.string.INFO_PROMPT_SMS_HEADER));
            dialogView.findViewById(R.id.mi_popup_exec_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.mi_popup_select_button).setBackgroundResource(R.drawable.rnd_top_bot_popup_header);

        } else if (mode == 3) {
            popup.setHeader(activity.getString(R.string.MI_Menu_SendSMS));
            ((ImageView) dialogView.findViewById(R.id.mi_popup_icon)).setImageResource(R.drawable.icon_sms);
            dialogView.findViewById(R.id.mi_popup_icon).setVisibility(View.VISIBLE);
        } else if (mode == 4) {

            popup.setHeader(activity.getString(R.string.MI_Menu_SendEmail));
            ((ImageView) dialogView.findViewById(R.id.mi_popup_icon)).setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.S_ico_at));

            dialogView.findViewById(R.id.mi_popup_icon).setVisibility(View.VISIBLE);

        } else if (mode == 5) {

            popup.setHeader(activity.getString(R.string.mi_calendar_del_item));
            dialogView.findViewById(R.id.mi_popup_exec_button).setVisibility(View.GONE);
            dialogView.findViewById(R.id.mi_popup_select_button).setBackgroundResource(R.drawable.rnd_top_bot_popup_header);

        }

        // The id order from the appointment sets the row order below.
        final ArrayList<Long> persons =
                IdListParser.parseIds(appointment.getAsString(activity.getString(R.string.CITypeTestColumnIdList)));

        // Overwritten for each row in the loop below; this initial value is never read.
        ContentValues person = new ContentValues();

        LinearLayout.LayoutParams rb_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rb_params.gravity = Gravity.CENTER_VERTICAL;

        rb_params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.micro_gap);
        rb_params.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.micro_gap);


        // The icon is a square 1.3 times the small icon side; for example, a 40 px side gives 52
        // px.
        LinearLayout.LayoutParams rb_params_icon = new LinearLayout.LayoutParams(
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.small_a_icon_side_length) * 1.3),
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.small_a_icon_side_length) * 1.3));

        rb_params_icon.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.popup_icon_left_margin),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap), 0);
        rb_params_icon.gravity = Gravity.CENTER_VERTICAL;


        LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button_params.setMargins(0,
                activity.getResources().getDimensionPixelSize(R.dimen.smaller_gap),
                activity.getResources().getDimensionPixelSize(R.dimen.smaller_gap),
                activity.getResources().getDimensionPixelSize(R.dimen.smaller_gap));
        button_params.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams cb_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cb_params.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.smaller_gap),
                0);
        cb_params.gravity = Gravity.CENTER_VERTICAL;


        ViewGroup.MarginLayoutParams button_params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.minimal_height));
        button_params2.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.smallest_gap),
                activity.getResources().getDimensionPixelSize(R.dimen.icg_grp_top_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.smallest_gap),
                0);

        ViewGroup.MarginLayoutParams button_params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.minimal_height));
        button_params3.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.smallest_gap),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.smallest_gap), 0);

        final int checkBoxImage = ThemeUtils.getAttrResourceId(activity, R.attr.checkbox);

        ((RadioGroup) dialogView.findViewById(R.id.rb_grp_numbers)).removeAllViews();

        ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).removeAllViews();

        // Spacers separate rows. The first uses button_params2, with a top margin and minimal
        // height; later ones use button_params3, with no top margin.
        Button spacer = new Button(activity);
        int separator_color = activity.getColor(R.color.Grey_400);

        // The checkbox layout (whoCalled 2 with more than one person) uses its own separator color
        // for every spacer, including this first one.
        if ((whoCalled == 2) && (persons.size() > 1)) {
            separator_color = 0x112233;
        }

        spacer.setBackgroundColor(separator_color);

        ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).addView(spacer, button_params2);

        if ((whoCalled == 2) && (persons.size() > 1)) {

            // The select-all box uses id -1 so it cannot match a real person id in showPopup's own
            // handling. It sits in a row layout like the others, so the walks in this class visit
            // it too.
            PersonCheckBox pi = new PersonCheckBox(activity, -1L);

            pi.setButtonDrawable(checkBoxImage);
            pi.setChecked(false);
            pi.setSingleLine();
            pi.setText("");
            // The bottom padding is three half gaps, which leaves extra room under the select-all
            // row.
            pi.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap),
                    0, activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap) * 3);

            // checks or unchecks all enabled person boxes
            pi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Each setChecked on an enabled person box fires that box's own listener,
                    // which updates the exec button. Disabled boxes are skipped, so people lacking
                    // the needed address stay unticked.
                    for (int x = 0; x < ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildCount(); x++) {

                        if (((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x) instanceof LinearLayout) {

                            LinearLayout layout = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x);

                            for (int y = 0; y < layout.getChildCount(); y++) {
                                if (layout.getChildAt(y) instanceof PersonCheckBox) {

                                    if (((PersonCheckBox) layout.getChildAt(y)).isEnabled()) {
                                        ((PersonCheckBox) layout.getChildAt(y)).setChecked(isChecked);

                                    }
                                }
                            }
                        }
                    }
                }
            });

            LinearLayout right_l = new LinearLayout(activity);
            right_l.setBackgroundResource(R.drawable.rnd_grp_btn_light);
            right_l.setLayoutParams(rb_params);
            right_l.setOrientation(LinearLayout.HORIZONTAL);
            right_l.setClickable(true);

            TextView tv = new TextView(activity);
            ThemeUtils.applyTextAppearance(activity, tv, R.style.TextAppearance_App_Bodytext);

            right_l.addView(pi, cb_params);
            right_l.addView(tv, button_params);

            ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).addView(right_l, rb_params);

            spacer = new Button(activity);
            spacer.setBackgroundColor(separator_color);

            ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts))
                    .addView(spacer, button_params3);
        }

        // One row per id. An id whose customer row is missing is skipped entirely, without a
        // spacer.
        for (long rowNum : persons) {

            LinearLayout right_l = new LinearLayout(activity);
            right_l.setBackgroundResource(R.drawable.rnd_grp_btn_light);
            right_l.setOrientation(LinearLayout.HORIZONTAL);

            right_l.setClickable(true);

            person = AppointmentQueries.getCustomer(rowNum, activity, database);

            if (person == null) {
                continue;
            }

            // cache value for use in onclicklistener
            final String emailAddress = person.getAsString(activity.getString(R.string.CITypeColEmail));
            final String smsAddress = person.getAsString(activity.getString(R.string.CITypeColSMS));

            String s = person.getAsString(activity.getString(R.string.CITypeColName));

            // A null name becomes "", and the phone is then left off as well.
            if (s == null) {
                s = "";
            }

            // For example, name "Lee" and phone "100" display as "Lee 100".
            if (!s.isEmpty()) {
                s += " " + person.getAsString(activity.getString(R.string.CITypeColPhone));
            }

            final String displayText = s;

            // Bit 1 marks an email value and bit 2 an SMS value; for example, a person with both
            // has 3 and one with only SMS has 2. Both columns must be non-null here, because
            // isEmpty is called on them directly.
            int flags_has_sms_or_email = 0;

            if (!person.getAsString(activity.getString(R.string.CITypeColEmail)).isEmpty()) {
                flags_has_sms_or_email += 1;
            }

            if (!person.getAsString(activity.getString(R.string.CITypeColSMS)).isEmpty()) {
                flags_has_sms_or_email += 2;
            }

            TextView tv = new TextView(activity);
            ThemeUtils.applyTextAppearance(activity, tv, R.style.TextAppearance_App_Bodytext);

            tv.setSingleLine();
            tv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.S_c_0));

            // The two leading spaces set the text slightly apart from the checkbox or icon.
            tv.setText("  " + s);

            tv.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.smaller_gap),
                    activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap),
                    activity.getResources().getDimensionPixelSize(R.dimen.smaller_gap));

            // Checkbox rows get a minimum width of 73% of the text width dimension; other rows get
            // 70%.
            if ((whoCalled == 2)) {
                tv.setMinWidth((int) (activity.getResources().getDimensionPixelSize(R.dimen.icg_back_text_width) * 0.73f));
            } else {
                tv.setMinWidth((int) (activity.getResources().getDimensionPixelSize(R.dimen.icg_back_text_width) * 0.7f));
            }

            tv.setGravity(Gravity.CENTER);

            // Checkbox mode: the row itself is not clickable, and taps go to the box.
            if (whoCalled == 2 && persons.size() > 1) {
                PersonCheckBox pi = new PersonCheckBox(activity, rowNum);

                pi.setButtonDrawable(checkBoxImage);
                pi.setChecked(false);
                pi.setSingleLine();
                pi.setText("");
                pi.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap),
                        0, activity.getResources().getDimensionPixelSize(R.dimen.half_small_gap));

                right_l.setClickable(false);


                // calculate enabled state

                if ((mode == 3 &&
                        (flags_has_sms_or_email & 2) == 0)
                        ||
                        (mode == 4 &&
                                (flags_has_sms_or_email & 1) == 0)) {

                    pi.setAlpha(0.6f);
                    tv.setAlpha(0.6f);
                    pi.setEnabled(false);

                } else {

                    pi.setAlpha(1f);
                    tv.setAlpha(1f);
                    pi.setEnabled(true);

                    // Only enabled boxes get this listener. After any toggle it scans the whole
                    // list for a checked box, including the select-all box, and turns the exec
                    // button on with the ok icon or off with the semi-transparent image.
                    pi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            boolean any_selected = false;

                            for (int x = 0; x < ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildCount(); x++) {

                                if (((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x) instanceof LinearLayout) {

                                    LinearLayout layout = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).getChildAt(x);

                                    for (int y = 0; y < layout.getChildCount(); y++) {
                                        if (layout.getChildAt(y) instanceof PersonCheckBox) {

                                            if (((PersonCheckBox) layout.getChildAt(y)).isChecked()) {
                                                any_selected = true;
                                                break;
                                            }
                                        }

                                        if (any_selected) {
                                            break;
                                        }
                                    }

                                }
                            }

                            final ImageButton mi_popup_exec_button = dialogView.findViewById(R.id.mi_popup_exec_button);

                            if (any_selected) {
                                mi_popup_exec_button.setEnabled(true);
                                mi_popup_exec_button.setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.S_ico_ok));

                            } else {
                                mi_popup_exec_button.setEnabled(false);
                                mi_popup_exec_button.setImageResource(R.drawable.semi_transparent);
                            }
                        }
                    });
                }

                right_l.addView(pi, cb_params);
                right_l.addView(tv, button_params);

                ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).addView(right_l, rb_params);

            } else if (whoCalled == 2 && persons.size() == 1) {

                // A single person gets an icon row instead of a checkbox, and tapping the row
                // sends at once. The exec button stays disabled here because no box exists to turn
                // it on.
                ImageView icon = new ImageView(activity);

                if (mode == 3) {
                    icon.setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.S_ico_phone));
                } else if (mode == 4) {
                    icon.setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.S_ico_at));
                }

                right_l.addView(icon, rb_params_icon);
                right_l.addView(tv, button_params);

                final PopupWindow dialogWindow = popupWindow;
                right_l.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Mode 4 hands the email address and the built text to sendMessage. Mode 3
                        // opens a share chooser with the SMS value as the recipient. Any other
                        // mode only dismisses.
                        if (mode == 4) {

                            AppPermissionChecker.sendMessage(activity, emailAddress,

                                    buildMessageText(dialogView, activity, persons, appointment, database));

                        } else if (mode == 3) {

                            // create message text
                            String Msg = buildMessageText(dialogView, activity, persons, appointment, database);

                            // An empty text returns before the dismiss below, so the popup stays
                            // open.
                            if (Msg == null || Msg.isEmpty()) {
                                return;

                            } else {

                                final String[] recipients = {smsAddress};
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, Msg);
                                shareIntent.setType("message/rfc822");

                                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.MI_Menu_SendSMS)));
                            }
                        }

                        dialogWindow.dismiss();

                    }
                }));
                ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).addView(right_l, rb_params);
            } else if (whoCalled == 1) {

                // whoCalled 1 rows are dimmed and disabled when there is no email value, except in
                // mode 5. menuResId then chooses the icon and the click action; any other
                // menuResId leaves the icon without an image and adds no listener.
                ImageView icon = new ImageView(activity);

                if (mode != 5 && (flags_has_sms_or_email & 1) == 0) {

                    icon.setAlpha(0.6f);
                    tv.setAlpha(0.6f);
                    right_l.setEnabled(false);

                } else {

                    icon.setAlpha(1f);
                    tv.setAlpha(1f);
                    right_l.setEnabled(true);
                }

                if (menuResId == R.id.appointment_details_advanced_grouping_show_all_users || menuResId == R.id.appointment_details_advanced_grouping_row) {

                    icon.setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.S_list_ico));

                    final PopupWindow dialogWindow = popupWindow;

                    right_l.setOnClickListener((new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens time-line with selected person when onclick occurs.

                            dialogWindow.dismiss();
                            Intent intent = new Intent(activity, ActTimeLine.class);
                            // The person id goes to the timeline screen as a Long extra under the
                            // key "pi".
                            intent.putExtra("pi", Long.valueOf(rowNum));
                            activity.startActivityForResult(intent, 19492);
                        }
                    }));
                } else if (menuResId == R.id.appointment_details_simple_show_email_messages
                        || menuResId == R.id.appointment_details_simple_show_email_row
                        || menuResId == R.id.appointment_cache_show_email_button
                        || menuResId == R.id.appointment_cache_show_email_row) {

                    icon.setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.S_ico_call));

                    final PopupWindow dialogWindow = popupWindow;

                    // The listener is added only when there is an email value, so such a row does
                    // nothing when tapped even in mode 5, where it is not dimmed.
                    if ((flags_has_sms_or_email & 1) != 0) {

                        right_l.setOnClickListener((new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialogWindow.dismiss();

                                AppPermissionChecker.startContact(activity, emailAddress);
                            }
                        }));
                    }

                } else if (menuResId == R.id.appointment_details_advanced_show_sms_messages
                        || menuResId == R.id.appointment_details_advanced_show_sms_messages_separator) {

                    icon.setImageResource(R.drawable.main_video_contact);

                    final PopupWindow dialogWindow = popupWindow;

                    if ((flags_has_sms_or_email & 1) != 0) {

                        right_l.setOnClickListener((new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialogWindow.dismiss();

                                FeatureFlags.openContact(activity, emailAddress, displayText);
                            }
                        }));
                    }
                }

                right_l.addView(icon, rb_params_icon);
                right_l.addView(tv, button_params);

                ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).addView(right_l, rb_params);
            }

            // A spacer follows every person whose row was found, even when none of the row
            // branches added a row.
            spacer = new Button(activity);

            spacer.setBackgroundColor(separator_color);
            ((LinearLayout) dialogView.findViewById(R.id.rb_grp_ph_contacts)).addView(spacer, button_params3);
        }

        final PopupWindow dialogWindow = popupWindow;

        if (whoCalled == 2) {

            ImageButton mi_popup_exec_button = dialogView.findViewById(R.id.mi_popup_exec_button);
            mi_popup_exec_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup is dismissed before the checks. The captured dialogView still
                    // holds the boxes, so counting and collecting work afterwards.
                    dialogWindow.dismiss();

                    // With nothing checked, the click ends with the popup closed and nothing sent.
                    if (countSelected(dialogView, activity, database) == 0) {

                        return;

                    } else {

                        String Msg = buildMessageText(dialogView, activity, persons, appointment, database);

                        if (mode == 3) {

                            String pnList = collectSelectedContacts(dialogView, activity, database,

                                    mode);

                            // Fewer than four characters after trimming, such as a single value
                            // "12", counts as no usable recipient list.
                            if (pnList.trim().length() < 4) {

                                dialogWindow.dismiss();
                                return;
                            }

                            // The whole comma-joined list travels as one array element.
                            final String[] recipients = {pnList};
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, Msg);
                            shareIntent.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(shareIntent,

                                    activity.getString(R.string.MI_Menu_SendSMS)));

                        } else if (mode == 4) {

                            String pnList = collectSelectedContacts(dialogView, activity, database,

                                    mode);

                            if (pnList.trim().length() < 4) {

                                dialogWindow.dismiss();
                                return;
                            }

                            // Email mode passes the comma-joined addresses and the built text to
                            // sendMessage in one call.
                            AppPermissionChecker.sendMessage(activity, pnList, Msg);
                        }
                    }
                }
            });

            // disabled until a person is selected
            mi_popup_exec_button.setEnabled(false);
            // The semi-transparent image matches the disabled state that the box listeners also
            // use. Checking any enabled box swaps in the ok icon.
            mi_popup_exec_button.setImageResource(R.drawable.semi_transparent);

        }

        // Show runs last, after every row and listener is in place.
        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
