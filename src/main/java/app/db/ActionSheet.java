/*
 * Builds a popup list from a table of {view id, label resource} pairs and turns a tap into a
 * message for the caller's callback. show inflates the sheet layout through ItemMenuPopup and adds
 * one padded TextView per pair, in table order, with the pair's id and label. It then shows the
 * popup at the anchor with the theme's popup style. The static tables are the fixed choice lists
 * the screens pass in, and a caller tells the choices apart by comparing msg.arg1 with the view
 * ids of the table it passed.
 */
package app.db;

import dialogs.ItemMenuPopup;
import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A titled sheet of choices. Each option is {view id, label string}; a tapped option closes the
 * sheet and comes back to the callback with its id in msg.arg1 (MenuPopups.sendViewId).
 */
public abstract class ActionSheet {

    /**
     * Reminder lead choices, shortest first; the ids are what the callback sees and the labels are
     * what the user reads.
     */
    public static final int[][] reminderOptions = {
            {R.id.action_5min, R.string.ui_sheet_5m}, {R.id.action_10min, R.string.ui_sheet_10m},
            {R.id.action_15min, R.string.ui_sheet_15m}, {R.id.action_20min, R.string.ui_sheet_20m},
            {R.id.action_30min, R.string.ui_sheet_30m}, {R.id.action_60min, R.string.ui_sheet_1h}};

    /**
     * Repeat interval choices, with rep_never first so that it heads the list.
     */
    public static final int[][] repeatOptions = {
            {R.id.rep_never, R.string.ui_sheet_never}, {R.id.rep_5m, R.string.ui_sheet_5m},
            {R.id.rep_10m, R.string.ui_sheet_10m}, {R.id.rep_15m, R.string.ui_sheet_15m},
            {R.id.rep_20m, R.string.ui_sheet_20m}, {R.id.rep_30m, R.string.ui_sheet_30m},
            {R.id.rep_45m, R.string.ui_sheet_45m}, {R.id.rep_1h, R.string.ui_sheet_1h},
            {R.id.rep_1h30, R.string.ui_sheet_1h30}, {R.id.rep_2h, R.string.ui_sheet_2h},
            {R.id.rep_2h30, R.string.ui_sheet_2h30}, {R.id.rep_3h, R.string.ui_sheet_3h},
            {R.id.rep_3h30, R.string.ui_sheet_3h30}, {R.id.rep_4h, R.string.ui_sheet_4h},
            {R.id.rep_4h30, R.string.ui_sheet_4h30}, {R.id.rep_5h, R.string.ui_sheet_5h},
            {R.id.rep_6h, R.string.ui_sheet_6h}, {R.id.rep_7h, R.string.ui_sheet_7h},
            {R.id.rep_8h, R.string.ui_sheet_8h}, {R.id.rep_10h, R.string.ui_sheet_10h},
            {R.id.rep_12h, R.string.ui_sheet_12h}};

    /**
     * Choices of a time span, from one day up to no limit.
     */
    public static final int[][] periodOptions = {
            {R.id.action_day, R.string.ui_sheet_day}, {R.id.action_week, R.string.ui_sheet_week},
            {R.id.action_month, R.string.ui_sheet_month}, {R.id.action_year, R.string.ui_sheet_year},
            {R.id.action_always, R.string.ui_sheet_always}};

    /**
     * Choices of how many days a view shows.
     */
    public static final int[][] viewOptions = {
            {R.id.action_single, R.string.ui_sheet_single}, {R.id.action_seven, R.string.ui_sheet_seven},
            {R.id.action_month_days, R.string.ui_sheet_month_days}};

    /**
     * Duration choices with the same labels as appointmentDurations but with their own ids, so a
     * callback can tell which list a tap came from.
     */
    public static final int[][] durationItems = {
            {R.id.duration_5, R.string.ui_sheet_5m}, {R.id.duration_10, R.string.ui_sheet_10m},
            {R.id.duration_15, R.string.ui_sheet_15m}, {R.id.duration_20, R.string.ui_sheet_20m},
            {R.id.duration_30, R.string.ui_sheet_30m}, {R.id.duration_45, R.string.ui_sheet_45m},
            {R.id.duration_60, R.string.ui_sheet_1h}, {R.id.duration_90, R.string.ui_sheet_1h30},
            {R.id.duration_120, R.string.ui_sheet_2h}, {R.id.duration_150, R.string.ui_sheet_2h30},
            {R.id.duration_180, R.string.ui_sheet_3h}, {R.id.duration_210, R.string.ui_sheet_3h30},
            {R.id.duration_240, R.string.ui_sheet_4h}, {R.id.duration_270, R.string.ui_sheet_4h30},
            {R.id.duration_300, R.string.ui_sheet_5h}, {R.id.duration_360, R.string.ui_sheet_6h},
            {R.id.duration_420, R.string.ui_sheet_7h}, {R.id.duration_480, R.string.ui_sheet_8h},
            {R.id.duration_600, R.string.ui_sheet_10h}, {R.id.duration_720, R.string.ui_sheet_12h}};

    public static void show(Activity activity, View anchor, String title, int[][] options,
                            final Handler.Callback call) {
        ItemMenuPopup popup = new ItemMenuPopup();
        popup.create(activity, R.layout.ui_action_sheet);
        popup.setTitle(title);
        // Held in a final variable so the click listeners below can close this same popup.
        final PopupWindow popupWindow = popup.getPopupWindow();
        LinearLayout items = popup.getContentView().findViewById(R.id.ui_sheet_items);
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.ui_gap);
        for (int[] option : options) {
            TextView item = new TextView(activity);
            // The view id is what sendViewId reports, so two options sharing an id would report
            // the same choice.
            item.setId(option[0]);
            // option[1] goes to the resource-id overload of setText, so the label follows the
            // device language.
            item.setText(option[1]);
            item.setPadding(gap, gap, gap, gap);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is closed first and then the tapped view's id is passed on, so one
                    // tap ends the sheet.
                    popupWindow.dismiss();
                    MenuPopups.sendViewId(v, call);
                }
            });
            // Items are added in loop order, so the order of a table is the order on screen.
            items.addView(item);
        }
        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }

    /** The appointment durations of the add/edit screen (its own item ids). */
    public static final int[][] appointmentDurations = {
            {R.id.menu5, R.string.ui_sheet_5m}, {R.id.menu10, R.string.ui_sheet_10m},
            {R.id.menu15, R.string.ui_sheet_15m}, {R.id.menu20, R.string.ui_sheet_20m},
            {R.id.menu30, R.string.ui_sheet_30m}, {R.id.menu45, R.string.ui_sheet_45m},
            {R.id.menu60, R.string.ui_sheet_1h}, {R.id.menu90, R.string.ui_sheet_1h30},
            {R.id.menu120, R.string.ui_sheet_2h}, {R.id.menu150, R.string.ui_sheet_2h30},
            {R.id.menu180, R.string.ui_sheet_3h}, {R.id.menu210, R.string.ui_sheet_3h30},
            {R.id.menu240, R.string.ui_sheet_4h}, {R.id.menu270, R.string.ui_sheet_4h30},
            {R.id.menu300, R.string.ui_sheet_5h}, {R.id.menu360, R.string.ui_sheet_6h},
            {R.id.menu420, R.string.ui_sheet_7h}, {R.id.menu480, R.string.ui_sheet_8h},
            {R.id.menu600, R.string.ui_sheet_10h}, {R.id.menu720, R.string.ui_sheet_12h}};
}
