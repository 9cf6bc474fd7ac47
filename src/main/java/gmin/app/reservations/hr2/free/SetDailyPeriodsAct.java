/*
 * Shows a weekly schedule with one row per day, each with an active checkbox and a drawn period
 * view built from that day's stored record. onStart calls refreshDayRows, which sizes the cells
 * from the screen and calls addDayRow for days 2 to 7 and then 1. Toggling a checkbox writes the
 * day's active flag through DayOfWeekRules.updateDay and redraws that row. Tapping a row opens
 * SetDayPeriodAct for that day, and an OK result from it redraws all rows. The done button posts a
 * change notice and closes.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.ChangeNotifier;
import app.db.DayOfWeekRules;
import app.db.ScreenMetrics;
import app.db.ThemeUtils;
import common.DayPeriodView;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

public class SetDailyPeriodsAct extends ComponentActivity {

    ComponentActivity activity = this;
    private AppDatabaseHelper dbHelper = null;

    /**
     * Cell sizes stay -1 and cellParams null until refreshDayRows runs; the checkbox listeners
     * test these and do nothing before then.
     */
    int rowHeight = -1;
    int columnWidth = -1;
    LinearLayout.LayoutParams cellParams = null;

    /**
     * Redraws one day: reads the day's record, sets its checkbox from the active value, replaces
     * the drawer's content with a DayPeriodView built from the record's four period values, and
     * makes the drawer open the day editor. The record must hold an active value, since unboxing a
     * missing one throws.
     */
    private void addDayRow(LinearLayout.LayoutParams cellParams,
                                 final int day, int viewDrawerId, int viewDayId, int width, int height){

        //
        // set active day on/off.
        //
        ContentValues d = DayOfWeekRules.getDay(day, getApplicationContext(), dbHelper);
        // daySet counts any non-zero value as active, while the checkbox below is ticked only for
        // exactly 1.
        boolean daySet = false;
        if (d.getAsInteger(activity.getString(R.string.reservation_active)) != 0) {
            daySet = true;
        }
        if (d.getAsInteger(activity.getString(R.string.reservation_active))
                == 1) {
            ((CheckBox) findViewById(viewDayId)).setChecked(true);
        } else {
            ((CheckBox) findViewById(viewDayId)).setChecked(false);
        }

        //
        // set period.
        //
        // The period values come straight from the day record, with 0 and 24 passed as fixed
        // bounds. Each call builds a new view, and the drawer is emptied first so repeated calls
        // replace the row instead of stacking views.
        final DayPeriodView periodView
                = new DayPeriodView(getApplicationContext(), width, height,
                ThemeUtils.resolveColor(activity, R.attr.textDrawer),
                ThemeUtils.resolveColor(activity, R.attr.textDrawerHandle),
                ThemeUtils.resolveColor(activity, R.attr.textDrawerInactive),
                ThemeUtils.resolveColor(activity, R.attr.textServiceNameActive),
                d.getAsInteger(activity.getString(R.string.reservation_ps)),
                d.getAsInteger(activity.getString(R.string.reservation_pe)),
                d.getAsInteger(activity.getString(R.string.reservation_psp)),
                d.getAsInteger(activity.getString(R.string.reservation_pep)),
                0, 24,
                daySet);

        ((LinearLayout)findViewById(viewDrawerId)).removeAllViews();
        ((LinearLayout)findViewById(viewDrawerId)).addView(periodView, cellParams);

        ((LinearLayout)findViewById(viewDrawerId)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Request code 1907 is the one onActivityResult checks before redrawing all rows.
                Intent intent = new Intent(activity.getApplicationContext(),
                        SetDayPeriodAct.class);
                intent.putExtra("d", day);
                startActivityForResult(intent, 1907);

            }
        });

    }


    /**
     * Empties all seven drawers, recomputes the cell size and rebuilds every row. Width is 72% of
     * the first value from ScreenMetrics.getScreenSize, and height is 1.2 times heightRowButton:
     * 1080 and 100 pixels give 777 by 120. Sizes and params are kept in fields so a checkbox
     * toggle can redraw a single row at the same size.
     */
    private void refreshDayRows(){

        //
        // remove all child elements from layouts.
        //
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay2)).removeAllViews();
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay3)).removeAllViews();
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay4)).removeAllViews();
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay5)).removeAllViews();
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay6)).removeAllViews();
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay7)).removeAllViews();
        ((LinearLayout)findViewById(R.id.periodSpanFromHourDay1)).removeAllViews();

        columnWidth = (int) (ScreenMetrics.getScreenSize(activity)[0]*0.72);
        rowHeight = (int)(this.getResources().getDimensionPixelSize(R.dimen.heightRowButton)*1.2f);

        //
        // layout parameters.
        //
        cellParams = new LinearLayout.LayoutParams(columnWidth, rowHeight);
        cellParams.setMargins(0, this.getResources().getDimensionPixelSize(R.dimen.padding_medium_high),
                0,
                this.getResources().getDimensionPixelSize(R.dimen.padding_medium_low));
        cellParams.gravity = Gravity.CENTER_VERTICAL;

        //
        // add periods views.
        //
        addDayRow(cellParams, 2, R.id.periodSpanFromHourDay2, R.id.togglePeriodDay2, columnWidth, rowHeight);
        addDayRow(cellParams, 3, R.id.periodSpanFromHourDay3, R.id.togglePeriodDay3, columnWidth, rowHeight);
        addDayRow(cellParams, 4, R.id.periodSpanFromHourDay4, R.id.togglePeriodDay4, columnWidth, rowHeight);
        addDayRow(cellParams, 5, R.id.periodSpanFromHourDay5, R.id.togglePeriodDay5, columnWidth, rowHeight);
        addDayRow(cellParams, 6, R.id.periodSpanFromHourDay6, R.id.togglePeriodDay6, columnWidth, rowHeight);
        addDayRow(cellParams, 7, R.id.periodSpanFromHourDay7, R.id.togglePeriodDay7, columnWidth, rowHeight);
        addDayRow(cellParams, 1, R.id.periodSpanFromHourDay1, R.id.togglePeriodDay1, columnWidth, rowHeight);

    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStart () {
        super.onStart();

        refreshDayRows();

    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        // Close the database
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Only sets up the layout, the database helper and the listeners; the rows are first drawn in
     * onStart.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // theme, features, layout.
        //
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_daily_periods);
        ThemeUtils.setupNavigator(activity, R.id.navigator);


        dbHelper = new AppDatabaseHelper (getApplicationContext());


        //
        // done button: notify the change and close.
        //
        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Saving happens on each toggle and in the day editor, so done only sends the
                // change notice, stamped with the current time, before closing.
                new ChangeNotifier().notifyChanged(getApplicationContext(),
                        System.currentTimeMillis(),
                        2);

                finish();

            }
        });

        final int[] dayId = new int[] {

                R.id.togglePeriodDay2,
                R.id.togglePeriodDay3,
                R.id.togglePeriodDay4,
                R.id.togglePeriodDay5,
                R.id.togglePeriodDay6,
                R.id.togglePeriodDay7,
                R.id.togglePeriodDay1,

        };

        // Each day checkbox gets its own listener, which works out the day from the view id rather
        // than from i.
        for (int i = 0; i < dayId.length; i++) {

            ((CheckBox) findViewById(dayId[i])).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            // Returns before refreshDayRows has set the sizes, so a toggle before
                            // the first draw neither writes the record nor draws a row.
                            if(columnWidth == -1
                                    || rowHeight == -1
                                    || cellParams == null) {
                                return;
                            }

                            ContentValues dayParams = new ContentValues();

                            // An id outside the switch would leave day and dayRowId at -1; each of
                            // the seven ids in dayId has a case.
                            int dayRowId = -1;
                            int day = -1;
                            int viewId = compoundButton.getId();

                            switch (viewId) {

                                case R.id.togglePeriodDay2:
                                    day = 2;
                                    dayRowId = R.id.periodSpanFromHourDay2;
                                    break;

                                case R.id.togglePeriodDay3:
                                    day = 3;
                                    dayRowId = R.id.periodSpanFromHourDay3;
                                    break;

                                case R.id.togglePeriodDay4:
                                    day = 4;
                                    dayRowId = R.id.periodSpanFromHourDay4;
                                    break;

                                case R.id.togglePeriodDay5:
                                    day = 5;
                                    dayRowId = R.id.periodSpanFromHourDay5;
                                    break;

                                case R.id.togglePeriodDay6:
                                    day = 6;
                                    dayRowId = R.id.periodSpanFromHourDay6;
                                    break;

                                case R.id.togglePeriodDay7:
                                    day = 7;
                                    dayRowId = R.id.periodSpanFromHourDay7;
                                    break;

                                case R.id.togglePeriodDay1:
                                    day = 1;
                                    dayRowId = R.id.periodSpanFromHourDay1;
                                    break;

                            }

                            // Only the active flag goes into dayParams, so the day's period values
                            // are not part of this update.
                            if(b) {
                                dayParams.put(activity.getString(R.string.reservation_active)
                                        , 1);

                            } else {
                                dayParams.put(activity.getString(R.string.reservation_active)
                                        , 0);
                            }

                            DayOfWeekRules.updateDay(
                                    day
                                    , dayParams
                                    , activity
                                    , dbHelper
                            );

                            // Redraws just this row from the updated record, reusing the sizes
                            // from the last refreshDayRows. If the update was stored, addDayRow
                            // sets the box to the state it already has, so this listener does not
                            // fire again.
                            addDayRow(cellParams, day, dayRowId, viewId, columnWidth, rowHeight);

                        }


                    });

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the day editor redraws the rows.
        if (resultCode == RESULT_OK && requestCode == 1907) {

            refreshDayRows();

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the navigator is set up again; the day rows keep their current size.
        ThemeUtils.setupNavigator(activity, R.id.navigator);

    }

}
