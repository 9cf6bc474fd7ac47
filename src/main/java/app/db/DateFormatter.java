/*
 * Turns dates, times and minute counts into display text and does start/end minute arithmetic.
 * Times are handled as minutes since midnight. Durations are shown in hour and minute units
 * through the string resources. Dates use Android's medium, long and time formats, which follow
 * the user's settings. Weekday and month names use the default locale. pack folds a date and its
 * weekday into one long that formatPacked later splits back apart.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date, time and duration texts in the user's locale, and minute arithmetic for start/end times.
 * Months are 0-based as in Calendar.MONTH. Where callers name one job differently, those names
 * are one-line aliases of the method above them.
 */
public class DateFormatter {

    /** Minutes from start to end on one day; 0 or less when the end is not after the start. */
    public static int getDurationMinutes(int hour, int minute, int endHour, int endMinute) {
        // Both times become minutes since midnight. For example, 9:30 to 11:00 gives 660 - 570 =
        // 90.
        return (endHour * 60 + endMinute) - (hour * 60 + minute);
    }

    public static int durationMinutes(int hour, int minute, int endHour, int endMinute) { return getDurationMinutes(hour, minute, endHour, endMinute); }

    /** {endHour, endMinute} of a span starting at hour:minute, no later than 24:00. */
    public static int[] getEndTime(int hour, int minute, int durationMinutes) {
        // The end is capped at midnight. For example, 23:00 plus 90 minutes is 1470, which is
        // capped to 1440 and returns {24, 0}.
        int end = Math.min(hour * 60 + minute + durationMinutes, 24 * 60);
        return new int[]{end / 60, end % 60};
    }

    /** E.g. "1 h 30 min", "2 h", "45 min". */
    public static String formatDuration(Context context, int minutes) {
        // Three cases: under an hour gives only minutes (45 uses ui_duration_m with 45); whole
        // hours give hours (120 uses ui_duration_h with 2); anything else gives both (90 uses
        // ui_duration_hm with 1 and 30).
        if (minutes < 60) {
            return context.getString(R.string.ui_duration_m, minutes);
        }
        if (minutes % 60 == 0) {
            return context.getString(R.string.ui_duration_h, minutes / 60);
        }
        return context.getString(R.string.ui_duration_hm, minutes / 60, minutes % 60);
    }

    /** Medium date, e.g. "Jan 15, 2024". */
    public static String formatDate(Context context, Calendar calendar) {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(calendar.getTime());
    }

    /** Long date, e.g. "January 15, 2024". */
    public static String formatFullDate(Context context, Calendar calendar) {
        return android.text.format.DateFormat.getLongDateFormat(context).format(calendar.getTime());
    }

    /** Weekday name, e.g. "Monday". */
    public static String formatWeekday(Context context, Calendar calendar) {
        // Uses Locale.getDefault(), not the context's configuration, so the context argument is
        // not read.
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
    }

    /** Hour and minute in the user's 12/24-hour setting. */
    public static String formatTime(Context context, Calendar calendar) {
        return android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public static String formatTime(Context context, int hour, int minute) {
        // Only the hour and minute are set; the date and seconds stay those of now, which does not
        // matter for a time-only format.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime(context, calendar);
    }

    public static String formatHourMinute(Context context, int hour, int minute) { return formatTime(context, hour, minute); }

    public static String formatStartTime(Context context, int hour, int minute) { return formatTime(context, hour, minute); }

    /** Date and time, e.g. "Jan 15, 2024 14:30". */
    public static String formatDateTime(Context context, Calendar calendar) {
        return formatDate(context, calendar) + " " + formatTime(context, calendar);
    }

    public static String format(Context context, Calendar calendar) { return formatDateTime(context, calendar); }

    /** Stand-alone month name, e.g. "January". */
    public static String formatMonth(Calendar calendar) {
        // The "LLLL" pattern asks for the stand-alone month name rather than the form used inside
        // a date.
        return new SimpleDateFormat("LLLL", Locale.getDefault()).format(calendar.getTime());
    }

    public static String getMonthName(Calendar calendar) { return formatMonth(calendar); }

    /** A date and its weekday (Calendar.DAY_OF_WEEK) in one number, for formatPacked. */
    public static long pack(int year, int month, int dayOfMonth, int dayOfWeek) {
        // Each part takes its own decimal digits. For example, 2024, month 0, day 15, weekday 2
        // gives ((202400 + 0) * 100 + 15) * 10 + 2 = 202400152. Month and day must each stay below
        // 100, and the weekday must stay below 10.
        return ((year * 100L + month) * 100L + dayOfMonth) * 10L + dayOfWeek;
    }

    /** Weekday and date of a packed value, e.g. "Monday Jan 15, 2024". */
    public static String formatPacked(Context context, long packed) {
        Calendar calendar = Calendar.getInstance();
        // Unpacks 202400152 as year 202400152 / 100000 = 2024, month 202400 % 100 = 0 and day
        // 20240015 % 100 = 15. The time of day stays that of now.
        calendar.set((int) (packed / 100000L), (int) (packed / 1000L % 100L), (int) (packed / 10L % 100L));
        // getWeekdays() is indexed by the Calendar.DAY_OF_WEEK constants, so the last digit (2 in
        // the example) selects Monday directly.
        return new DateFormatSymbols().getWeekdays()[(int) (packed % 10L)] + " " + formatDate(context, calendar);
    }
}
