package gmin.app.reservations.hr2.free;

import alarm.AlarmScheduler;
import alarm.DbSyncer;

import app.db.AppDatabaseHelper;
import app.db.ChangeNotifier;
import app.db.IdListParser;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The search screen's selection mode and helpers. A long press on a result row opens the
 * selection: the box column (customerDetailList), the bar with the select-all box
 * (inc_navigation_bar_1) and the delete button show, and the pressed row is checked.
 */
public class SearchHelper {

    /** Wires the select-all box and the long press on result rows. */
    public static void init(final Activity activity) {
        ((CheckBox) activity.findViewById(R.id.selAllCk)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton box, boolean checked) {
                        for (ReservationCheckBox row : boxes(activity))
                            row.setChecked(checked);
                    }
                });
        final LinearLayout rows = (LinearLayout) activity.findViewById(R.id.customerList);
        rows.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, final View row) {
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openSelection(activity);
                        ArrayList<ReservationCheckBox> all = boxes(activity);
                        int index = rows.indexOfChild(v);
                        if (index >= 0 && index < all.size())
                            all.get(index).setChecked(true);
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    private static void openSelection(Activity activity) {
        activity.findViewById(R.id.inc_navigation_bar_1).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.customerDetailList).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnDeleteSelected).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.trancelbtn).setVisibility(View.GONE);
    }

    /** Hides the box column, its bar and the delete button, and shows cancel again. */
    public static void closeSelection(Activity activity) {
        activity.findViewById(R.id.inc_navigation_bar_1).setVisibility(View.GONE);
        activity.findViewById(R.id.customerDetailList).setVisibility(View.GONE);
        activity.findViewById(R.id.btnDeleteSelected).setVisibility(View.GONE);
        activity.findViewById(R.id.trancelbtn).setVisibility(View.VISIBLE);
    }

    /**
     * The number of checked reservations; unless countOnly, they are also deleted (their
     * reminders cancelled first, then the change synced and announced, as the main screen does).
     */
    public static int deleteSelected(Activity activity, AppDatabaseHelper db, boolean countOnly) {
        int count = 0;
        for (ReservationCheckBox box : boxes(activity)) {
            if (!box.isChecked())
                continue;
            count++;
            if (countOnly)
                continue;
            AlarmScheduler.scheduleAlarm(box.getReservationId(), AlarmScheduler.MODE_CANCEL, activity, db);
            IdListParser.deleteAppointment(box.getReservationId(), activity, db);
        }
        if (!countOnly && count > 0) {
            new DbSyncer().syncDatabase(activity.getApplicationContext(), db);
            new ChangeNotifier().notifyChanged(activity, System.currentTimeMillis(), 2);
        }
        return count;
    }

    private static ArrayList<ReservationCheckBox> boxes(Activity activity) {
        ArrayList<ReservationCheckBox> boxes = new ArrayList<ReservationCheckBox>();
        collect((ViewGroup) activity.findViewById(R.id.customerDetailList), boxes);
        return boxes;
    }

    private static void collect(ViewGroup group, ArrayList<ReservationCheckBox> boxes) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ReservationCheckBox)
                boxes.add((ReservationCheckBox) child);
            else if (child instanceof ViewGroup)
                collect((ViewGroup) child, boxes);
        }
    }

    /**
     * The default search range: from a month ago (start of day) to a year ahead (end of day).
     */
    public static long getDefaultRangeMillis(Context context, boolean isStart) {
        Calendar day = Calendar.getInstance();
        if (isStart) {
            day.add(Calendar.MONTH, -1);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
        } else {
            day.add(Calendar.YEAR, 1);
            day.set(Calendar.HOUR_OF_DAY, 23);
            day.set(Calendar.MINUTE, 59);
            day.set(Calendar.SECOND, 59);
        }
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * The text cut to maxChars ("..." added when cut); with highlight, every case-insensitive
     * occurrence of query in it is coloured with the theme's highlight colour.
     */
    public static CharSequence highlightMatch(Activity activity, String text, String query, int maxChars,
                                              boolean highlight) {
        if (text == null)
            text = "";
        if (text.length() > maxChars)
            text = text.substring(0, maxChars) + "...";
        SpannableString shown = new SpannableString(text);
        if (!highlight || query == null || query.isEmpty())
            return shown;
        String lower = text.toLowerCase();
        String wanted = query.toLowerCase();
        for (int at = lower.indexOf(wanted); at >= 0; at = lower.indexOf(wanted, at + wanted.length()))
            shown.setSpan(new ForegroundColorSpan(SearchReservationActivity.colorHighlight), at, at + wanted.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return shown;
    }
}
