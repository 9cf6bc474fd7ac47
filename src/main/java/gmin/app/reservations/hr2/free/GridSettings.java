/*
 * Rebuilds the main grid on each refreshGrid call. It reads the row interval and the working-hours
 * settings, stores the first hour and the row count in static fields, then fills the time column.
 * It then has ScheduleUtils fill the day columns, fills the free-slot strip and updates the date
 * button. The static fields are shared state: the fill methods and the public getters read the
 * values from the latest refresh. The activity passed in must be a CsAppMl21Activity, because it
 * is cast to one for the date button and the slot handlers.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.DayOfWeekRules;
import app.db.SettingsManager;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ui.SelectableButton;

/**
 * Draws the main grid: the time column, the day columns (through ScheduleUtils.populateDays), the
 * strip of free slots of the selected day, and the date button. The visible hours are the working
 * hours of the settings, one row per row interval.
 */
public abstract class GridSettings {

    /**
     * Starts at 8 and is then set by each refresh from the hour part of the working-hours begin
     * setting.
     */
    private static int firstHour = 8;
    /**
     * Rows of the current interval between firstHour and the last hour, set by refreshGrid.
     */
    private static int visibleRowCount = 24;

    /** First hour shown at the top of the grid. */
    public static int getFirstHour() {
        return firstHour;
    }

    /** Number of rows the grid shows, from the first hour. */
    public static int getVisibleRowCount() {
        return visibleRowCount;
    }

    public static void refreshGrid(final Activity activity, AppDatabaseHelper db, SettingsManager settings, Handler handler,
                                   int year, int month, int day, int dayCount) {
        int interval = getRowInterval(activity, settings);
        // Begin and end fall back to 8:00 and 20:00 when the setting is missing or not in h:mm
        // form.
        int[] begin = parseTime(SettingsManager.getSettingValue(activity, activity.getString(R.string.db_sett_whours_begin)), 8, 0);
        int[] end = parseTime(SettingsManager.getSettingValue(activity, activity.getString(R.string.db_sett_whours_end)), 20, 0);
        // Only the hour of the begin time is used, so a begin of 8:30 still starts the grid at 8.
        firstHour = begin[0];
        // An end with minutes rounds up to the next whole hour, so 20:30 gives 21 while 20:00
        // gives 20. An end that is not after the first hour, such as 0:00, stretches the grid to
        // 24.
        int lastHour = end[1] > 0 ? end[0] + 1 : end[0];
        if (lastHour <= firstHour)
            lastHour = 24;
        // Example: begin 8:00, end 20:30 and interval 30 give (21 - 8) * 60 / 30 = 26 rows.
        // Integer division drops a partial last row, so an interval of 45 over 13 hours gives 17.
        visibleRowCount = (lastHour - firstHour) * 60 / interval;

        // The fields must be set before these calls, because fillTimeColumn and fillFreeSlots read
        // them and populateDays is given the row count.
        fillTimeColumn(activity, interval);
        ScheduleUtils.populateDays(activity, db, settings, handler, year, month, day, visibleRowCount);
        fillFreeSlots(activity, db, year, month, day, interval);
        ((CsAppMl21Activity) activity).updateDateButtonText();
    }

    private static int getRowInterval(Activity activity, SettingsManager settings) {
        try {
            // A missing, non-numeric, zero or negative interval falls back to 30 minutes, and any
            // exception, including one from a null value, is swallowed.
            int interval = Integer.parseInt(settings.getValue(activity.getString(R.string.PREF_KEY_MINIMUM_ROW_INTERVAL_IN_MINUTES)));
            if (interval > 0)
                return interval;
        } catch (Exception ex) {
        }
        return 30;
    }

    /** "h:mm" to {h, m}; the default when the text is missing or not a time. */
    private static int[] parseTime(String text, int defaultHour, int defaultMinute) {
        try {
            // A null text, a text without a colon, or a part that is not a number all throw and
            // give the default. Extra parts, such as the seconds in 8:30:00, are ignored.
            String[] parts = text.split(":");
            return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
        } catch (Exception ex) {
            return new int[] {defaultHour, defaultMinute};
        }
    }

    private static float getUiScale(Activity activity) {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(R.string.PREF_KEY_UI_SCALE), 1);
    }

    /** One time label per row, as tall as a grid row, below a gap as tall as the day headers. */
    private static void fillTimeColumn(Activity activity, int interval) {
        float uiScale = getUiScale(activity);
        // Rows shrink as the UI scale grows: a 60-pixel row at scale 1.5 becomes 40 pixels.
        int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.row_height) / uiScale);
        int headerHeight = activity.getResources().getDimensionPixelSize(R.dimen.button_height);
        // Above scale 1 the header height is divided by 0.75 times the scale, so at scale 2 a
        // 48-pixel header becomes 32. At scale 1 or below it keeps the dimension's height.
        if (uiScale > 1)
            headerHeight = (int) (headerHeight / (0.75F * uiScale));

        LinearLayout column = (LinearLayout) activity.findViewById(R.id.layoutWorkingButtons);
        column.removeAllViews();
        // The top padding pushes the first label down past the headers, so each label lines up
        // with its grid row.
        column.setPadding(0, headerHeight, 0, 0);
        for (int row = 0; row < visibleRowCount; row++) {
            // Row start in minutes since midnight: first hour 8 and interval 30 give 480, 510,
            // 540, labelled 8:00, 8:30, 9:00.
            int minutes = firstHour * 60 + row * interval;
            SelectableButton label = newTimeButton(activity, minutes);
            label.setBackgroundResource(R.drawable.button_timelabel);
            label.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.ButtonTextColor));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * 0.4F);
            column.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHeight));
        }
    }

    /**
     * The slots of the day's working hours (its day rule) that no appointment of that day covers.
     * A tap selects one; a long press opens its menu.
     */
    private static void fillFreeSlots(final Activity activity, AppDatabaseHelper db, int year, int month, int day, int interval) {
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.freePlacesGroup);
        strip.removeAllViews();

        Calendar cal = Calendar.getInstance();
        // month goes straight into Calendar.set, which counts months from 0, and only the day of
        // week is read from the result.
        cal.set(year, month, day);
        ContentValues rule = DayOfWeekRules.getDay(cal.get(Calendar.DAY_OF_WEEK), activity, db);
        // Days without a rule, or not marked as working, get an empty strip.
        if (rule == null || rule.getAsInteger(activity.getString(R.string.working_key)) != 1)
            return;
        // The working window in minutes since midnight, built from the rule's first and second
        // hour/minute pairs.
        int workStart = rule.getAsInteger(activity.getString(R.string.daily_hours_1_key)) * 60
                + rule.getAsInteger(activity.getString(R.string.daily_minutes_1_key));
        int workEnd = rule.getAsInteger(activity.getString(R.string.daily_hours_2_key)) * 60
                + rule.getAsInteger(activity.getString(R.string.daily_minutes_2_key));

        // Each entry holds an appointment's start minute and its length in minutes. They come from
        // the time and length columns of that day's rows whose task type is the appointment type.
        ArrayList<int[]> taken = new ArrayList<int[]>();
        Cursor c = db.getReadableDatabase().query(activity.getString(R.string.appointments_table),
                new String[] {activity.getString(R.string.t_hours_key), activity.getString(R.string.t_minutes_key),
                        activity.getString(R.string.length_h_key), activity.getString(R.string.length_m_key)},
                activity.getString(R.string.task_id_key) + " = ? AND " + activity.getString(R.string.appt_yr_key) + " = ? AND "
                        + activity.getString(R.string.appt_mon_key) + " = ? AND " + activity.getString(R.string.appt_doy_key) + " = ?",
                new String[] {"" + activity.getResources().getInteger(R.integer.task_type_appointment), "" + year, "" + month, "" + day},
                null, null, null);
        while (c.moveToNext())
            taken.add(new int[] {c.getInt(0) * 60 + c.getInt(1), c.getInt(2) * 60 + c.getInt(3)});
        c.close();

        // Candidate slots are the grid's own rows, so they follow the same first hour and interval
        // as the time column.
        for (int row = 0; row < visibleRowCount; row++) {
            int start = firstHour * 60 + row * interval;
            // A slot must fit wholly inside the working window. With work from 9:00 to 17:00 and
            // interval 30, 16:30 passes (990 + 30 = 1020) and 17:00 is skipped.
            if (start < workStart || start + interval > workEnd)
                continue;
            boolean free = true;
            for (int[] t : taken) {
                if (t[0] < start + interval && t[1] > start) {
                    free = false;
                    break;
                }
            }
            if (!free)
                continue;
            // The hour and minute are stored on the button itself, and both handlers pass that
            // button to the activity.
            SelectableButton slot = newTimeButton(activity, start);
            slot.setBackgroundResource(R.drawable.btn_style_only_background);
            slot.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.timeTextColor));
            slot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((CsAppMl21Activity) activity).onSlotSelectedFromGroup(v);
                }
            });
            slot.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ((CsAppMl21Activity) activity).showHourPopup(v);
                    return true;
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.slot_height));
            lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.slot_margin);
            lp.rightMargin = lp.leftMargin;
            strip.addView(slot, lp);
        }
    }

    private static SelectableButton newTimeButton(Activity activity, int minutes) {
        SelectableButton button = new SelectableButton(activity);
        // Example: 570 minutes gives hour 9, minute 30 and the text 9:30, with the minutes always
        // shown as two digits.
        button.hour = minutes / 60;
        button.minute = minutes % 60;
        button.setText(String.format(Locale.getDefault(), "%d:%02d", button.hour, button.minute));
        // Both the TextView and the View minimums are cleared, so the button's size comes only
        // from its text, padding and layout height.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.slot_padding);
        button.setPadding(pad, 0, pad, 0);
        return button;
    }
}
