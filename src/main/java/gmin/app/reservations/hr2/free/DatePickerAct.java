/*
 * Shows a month grid for picking one date and returns the choice to the caller as an activity
 * result. The caller passes a request code under "svi" and may pass a starting date under "y", "m"
 * and "d". The result echoes "svi", carries the picked date under "y", "m" and "d", and carries
 * the starting date under "fy", "fm" and "fd". The field calendar holds the shown month: onCreate
 * sets it, onNavigate moves it by one month, and rebuildGrid redraws the header and day cells from
 * it on every onStart and after each move. countWeeks walks the month the same way rebuildGrid
 * does, so addBlankRow can pad short months to six rows' height.
 */
package gmin.app.reservations.hr2.free;

import app.db.CalendarDayView;
import app.db.DateFormatter;
import app.db.SettingsManager;
import app.db.ViewStyler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerAct extends Activity {

    Activity activity = this;
    /**
     * The month shown in the grid. Its day of month matters only when onNavigate adds a month,
     * where Calendar clamps it: 31 January plus one month gives the last day of February. It keeps
     * the current time when no full starting date is passed.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * The starting date from the "y", "m" and "d" extras, with the month 0-based as in Calendar
     * and -1 for any extra that is absent. The grid highlights this date, and every result returns
     * it as "fy", "fm" and "fd".
     */
    int selectedYear;
    int selectedMonth;
    /**
     * Comma-separated weekday numbers, 1 for Monday to 7 for Sunday, as isEnabledWeekday reads
     * them. onCreate replaces this default with the stored setting.
     */
    String enabledWeekdays = "1,2,3,4,5,6,7"; // dani koji su oznaceni
    int selectedDay = -1;
    /**
     * Static, so the theme colours read in onCreate are shared by every instance. Only the weekday
     * header row uses them.
     */
    static int dayTextColor = Color.WHITE;
    static int sundayTextColor = 0xFFFF5555;
    Handler handler = new Handler();

    int cellCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStyler.applyTheme(activity);

        dayTextColor = ViewStyler.getColor(activity, R.attr.textPrimaryColor);
        sundayTextColor = ViewStyler.getColor(activity, R.attr.textAccentColor);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_date_picker);

        // Without an "svi" value other than -1, setup stops here. The title is not set, the
        // buttons get no listeners and the starting date is not read, but onStart still draws the
        // grid for the current month.
        if(!(getIntent().hasExtra("svi") && getIntent().getIntExtra("svi",-1) != -1))
            return;

        Intent intent = getIntent();
        selectedYear = intent.getIntExtra("y", -1);
        selectedMonth = intent.getIntExtra("m", -1);
        selectedDay = intent.getIntExtra("d", -1);

        // The starting date is applied only when all three parts are present, and the time is
        // fixed at 01:00:00.
        if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        }

        enabledWeekdays = SettingsManager.getSettingValue( activity, activity.getString(R.string.daysEnabledInTheCalendar) );

        TextView textView = (TextView) findViewById(R.id.textViewDate);
        textView.setText( DateFormatter.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR) );

        // click listeneri
        findViewById(R.id.calPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigate(v);
            }
        });
        findViewById(R.id.calNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigate(v);
            }
        });
        // Returns today's date instead of a tapped cell, with the same extras as a day click.
        findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Danas dan
                Calendar cal = Calendar.getInstance();

                Intent intent = new Intent();
                intent.putExtra("svi", getIntent().getIntExtra("svi",-1));
                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("fy", selectedYear);
                intent.putExtra("fm", selectedMonth);
                intent.putExtra("fd", selectedDay);

                setResult(Activity.RESULT_OK, intent);
                finishPicker();
            }
        });
    }

    private boolean onNavigate(View v) {
        // Only the previous button steps back; any other view moves forward.
        int direction = 1;

        if (v.getId() == R.id.calPrev) {
            direction = -1;
        }

        // limit kalendar
        Calendar tmp = Calendar.getInstance();
        // The move is tried on a copy first, so a move that would land before 1970 or after 2100
        // leaves the grid unchanged. For example, from December 2100 the next button does nothing.
        tmp.setTimeInMillis(calendar.getTimeInMillis());
        tmp.add(Calendar.MONTH, direction);
        if (tmp.get(Calendar.YEAR) < 1970 || tmp.get(Calendar.YEAR) > 2100) {
            return false;
        }

        calendar.add(Calendar.MONTH, direction);

        TextView textView;
        textView = (TextView) findViewById(R.id.textViewDate);
        textView.setText( app.db.DateFormatter.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR) );

        rebuildGrid();

        // Both paths return false, and the click listeners ignore the value.
        return false;
    }

    /**
     * Adds one spacer row when the month needs fewer than six week rows. rebuildGrid calls it once
     * above and once below the days. A four-week month gains two full-height rows and a five-week
     * month gains two half-height rows, so both reach six rows' height: 4 + 2 × 1 = 6 and 5 + 2 ×
     * 0.5 = 6.
     */
    private void addBlankRow(int weeksCount, TableLayout tableLayout, TableLayout.LayoutParams tableRowPars, TableRow.LayoutParams cellParams, TableRow.LayoutParams cellParamsBlank, int defaultCellMargin) {

        // ako ima manje od 6 tjedana dodaj prazan red u kalendar
        if(weeksCount < 6) {
            TableRow tableRow = new TableRow(getApplicationContext());

            tableRow.setPadding(defaultCellMargin, defaultCellMargin, defaultCellMargin, defaultCellMargin);

            CalendarDayView dvBlanc = new CalendarDayView(getApplicationContext(), 1,1,1);
            ViewStyler.applyTextStyle(activity, dvBlanc, R.style.titles);
            dvBlanc.setBackgroundColor(0x112233);
            dvBlanc.setPadding(0, 0, 0, 0);

            if (weeksCount == 4) {
                tableRow.addView(dvBlanc, cellParams);
            }
            else {

                // postavi polovicu visine polja
                tableRow.addView(dvBlanc, cellParamsBlank);
            }

            tableLayout.addView(tableRow, tableRowPars);
        }
    }

    /**
     * Counts the week rows rebuildGrid will draw, from the Monday on or before the 1st to the
     * month's last day. A 31-day month starting on a Sunday begins six days earlier on a Monday
     * and reaches the 1st at step 6 and its last day at step 36. The counter grows at steps 7, 14,
     * 21, 28 and 35, giving 6. A 28-day month starting on a Monday ends at step 27, giving 4.
     */
    private int countWeeks()
    {
        Calendar calendarTemp = Calendar.getInstance();
        calendarTemp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendarTemp.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendarTemp.set(Calendar.DAY_OF_MONTH, 1);
        calendarTemp.set(Calendar.HOUR_OF_DAY, 1);

        // Weekday of the 1st. Days count as leading blanks until the walk meets this weekday.
        int dayIndex = calendarTemp.get(Calendar.DAY_OF_WEEK);

        // prodi do ponedjeljka
        while(calendarTemp.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
        {
            calendarTemp.add(Calendar.DATE, -1);
        }

        // The walk covers at most 6 leading days plus 31 month days, so it breaks by step 36, well
        // before the cap of 52.
        int i = 0;
        int weeksCount = 1;
        boolean blanc = true;

        // do drugog mjeseca
        while(i < 52) {
            // The days walked back from the 1st are fewer than seven, and none shares its weekday,
            // so the first match is the 1st itself.
            if(calendarTemp.get(Calendar.DAY_OF_WEEK) == dayIndex)
                blanc = false;

            if (i % 7 == 0 && i > 0) {
                weeksCount++;
            }

            int monthTemp = calendarTemp.get(Calendar.MONTH);

            calendarTemp.add(Calendar.DATE, 1);

            // The month-change test applies only after the 1st. Crossing from the previous month
            // into this one does not stop the walk; it stops after this month's last day.
            if(!blanc) {
                if (calendarTemp.get(Calendar.MONTH) != monthTemp) {
                    break;
                }
            }

            i++;
        }

        return weeksCount;
    }

    /**
     * Clears and redraws the whole grid: a weekday header row, a top spacer, the week rows of the
     * shown month and a bottom spacer.
     */
    private void rebuildGrid() {

        int defaultCellMargin = getResources().getDimensionPixelSize(R.dimen.higherMargin);
        // The side margin of each cell is 1.6 times the row padding, truncated. A 10 px padding
        // gives 16 px.
        int extraMarginForRemovingUnwantedVertSpace = (int) ( (float) defaultCellMargin * 1.6f);

        TableLayout.LayoutParams tableRowPars = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableRowPars.setMargins(0, 0, 0, 0); // margine

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(extraMarginForRemovingUnwantedVertSpace, 0, extraMarginForRemovingUnwantedVertSpace, 0); // margine
        cellParams.height = getResources().getDimensionPixelSize(R.dimen.cal_pick_cell_hg); // visina polja
        cellParams.width =  getResources().getDimensionPixelSize(R.dimen.cal_pick_cell_wd); // sirina polja

        TableRow.LayoutParams cellParamsBlank = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        cellParamsBlank.setMargins(extraMarginForRemovingUnwantedVertSpace,0 ,extraMarginForRemovingUnwantedVertSpace, 0); // margine
        // Spacer cells are half as tall as a day cell, so the two spacers of a five-week month add
        // up to one row.
        cellParamsBlank.height = (int) ( (float) getResources().getDimensionPixelSize(R.dimen.cal_pick_cell_hg) * 0.5f); // visina polja
        cellParamsBlank.width =  getResources().getDimensionPixelSize(R.dimen.cal_pick_cell_wd); // sirina polja

        TableLayout tableLayout = findViewById(R.id.cal_grid);
        tableLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.smallMargin), getResources().getDimensionPixelSize(R.dimen.smallMargin), getResources().getDimensionPixelSize(R.dimen.smallMargin), getResources().getDimensionPixelSize(R.dimen.smallMargin));
        tableLayout.removeAllViews();

        // danas
        Calendar cal = Calendar.getInstance();
        // Today's date is read before cal moves to the shown month; the day cells use it for the
        // today marker.
        int currYear = cal.get(Calendar.YEAR);
        int currMonth = cal.get(Calendar.MONTH);
        int currDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        int dayIndex = cal.get(Calendar.DAY_OF_WEEK);

        TableRow tableRow = new TableRow(getApplicationContext());

        // Only the weekday sequence matters here. The header starts at Monday and steps one day at
        // a time, so the labels run Monday to Sunday whatever date cal lands on.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // ponedjeljak je prvi dan
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(getApplicationContext());
            ViewStyler.applyTextStyle(activity, tv, R.style.titles);
            // Header cells are tagged "dy0" to "dy6" in Monday-to-Sunday order.
            tv.setContentDescription("dy" + i);
            tv.setPadding(0, 0, 0, 0);
            // nedjelja drugom bojom
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                tv.setTextColor(sundayTextColor);
            } else {
                tv.setTextColor(dayTextColor);
            }
            tv.setGravity(Gravity.CENTER);
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Monday));
                    break;
                case Calendar.TUESDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Tuesday));
                    break;
                case Calendar.WEDNESDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Wednesday));
                    break;
                case Calendar.THURSDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Thursday));
                    break;
                case Calendar.FRIDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Friday));
                    break;
                case Calendar.SATURDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Saturday));
                    break;
                case Calendar.SUNDAY:
                    tv.setText(activity.getString(R.string.weekday_short_Sunday));
                    break;
            }
            cal.add(Calendar.DATE, 1);
            tableRow.addView(tv, cellParams);
        }

        tableLayout.addView(tableRow, tableRowPars);

        int weeksCount = countWeeks();

        addBlankRow(weeksCount, tableLayout, tableRowPars, cellParams, cellParamsBlank, defaultCellMargin);

        // napuni dane

        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        // The header loop moved cal, so the walk restarts at the 1st of the shown month and goes
        // back to Monday, the same path countWeeks takes.
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        // prodi do ponedjeljka
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            cal.add(Calendar.DATE, -1);
        }

        int i = 0;
        boolean blanc = true;

        // do drugog mjeseca
        while (i < 52) {
            if (cal.get(Calendar.DAY_OF_WEEK) == dayIndex)
                blanc = false;

            // Every seventh cell closes the filled row and starts a new one. The last row, which
            // may be shorter, is added after the loop.
            if (i % 7 == 0) {
                if (i > 0) {
                    // dodaj novi tjedan u kalendar
                    tableLayout.addView(tableRow, tableRowPars);
                }
                tableRow = new TableRow(getApplicationContext());

                tableRow.setPadding(defaultCellMargin, defaultCellMargin, defaultCellMargin, defaultCellMargin);
            }

            CalendarDayView dv = new CalendarDayView(getApplicationContext(), cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            ViewStyler.applyDayStyle(activity, dv, R.style.titles);
            dv.setPadding(0, 0, 0, 0);

            // Cells before the 1st stay blank: they get no number, no click handler and only the
            // plain background set below.
            if (!blanc) {
                dv.setTextColor(Color.WHITE);

                // Enabled weekdays use the calbg backgrounds and other days use bg. Today takes
                // the _sel variant with light, bold text.
                boolean isToday = ((cal.get(Calendar.YEAR) == currYear) && (cal.get(Calendar.MONTH) == currMonth) && (cal.get(Calendar.DAY_OF_MONTH) == currDay));
                boolean isSelectedDay = ((cal.get(Calendar.YEAR) == selectedYear) && (cal.get(Calendar.MONTH) == selectedMonth) && (cal.get(Calendar.DAY_OF_MONTH) == selectedDay));

                // Postavi boju pozadine i teksta
                if (isEnabledWeekday(cal.get(Calendar.DAY_OF_WEEK))) {
                    if (!isToday) {
                        // oznaceni dan u tjednu
                        dv.setBackgroundResource(ViewStyler.getBackgroundRes(activity, R.attr.calbg));
                        dv.setTextColor(ViewStyler.getColor(activity, R.attr.textPrimaryColor));
                    } else {
                        // oznaceni dan u tjednu - danas
                        dv.setBackgroundResource(ViewStyler.getBackgroundRes(activity, R.attr.calbg_sel));
                        dv.setTextColor(ViewStyler.getColor(activity, R.attr.textLightColor));
                        dv.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    if (!isToday) {
                        // neoznaceni dan u tjednu
                        dv.setBackgroundResource(ViewStyler.getBackgroundRes(activity, R.attr.bg));
                        dv.setTextColor(ViewStyler.getColor(activity, R.attr.textPrimaryColor));
                    } else {
                        // neoznaceni dan u tjednu - danas
                        dv.setBackgroundResource(ViewStyler.getBackgroundRes(activity, R.attr.bg_sel));
                        dv.setTextColor(ViewStyler.getColor(activity, R.attr.textLightColor));
                        dv.setTypeface(null, Typeface.BOLD);
                    }
                }

                // Ako je odabrani dan, oboji ga
                if (isSelectedDay) {
                    // The starting date switches to dark, bold text. Its background changes only
                    // when it is not also today, so a starting date that is today keeps today's
                    // background.
                    dv.setTextColor(ViewStyler.getColor(activity, R.attr.textDarkColor));
                    dv.setTypeface(null, Typeface.BOLD);

                    if (!isToday) {
                        if (isEnabledWeekday(cal.get(Calendar.DAY_OF_WEEK))) {
                            // odabrani oznaceni dan
                            dv.setBackgroundResource(ViewStyler.getBackgroundRes(activity, R.attr.calbg_sel_dark));
                        } else {
                            // odabrani neoznaceni dan
                            dv.setBackgroundResource(ViewStyler.getBackgroundRes(activity, R.attr.bg_sel_dark));
                        }
                    }
                }

                // Each cell returns the date it stores, read back from the tapped view, together
                // with the starting date.
                dv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("svi", getIntent().getIntExtra("svi",-1));
                        CalendarDayView dayView = (CalendarDayView) v;
                        intent.putExtra("y", dayView.year);
                        intent.putExtra("m", dayView.month);
                        intent.putExtra("d", dayView.day);
                        intent.putExtra("fy", selectedYear);
                        intent.putExtra("fm", selectedMonth);
                        intent.putExtra("fd", selectedDay);

                        setResult(Activity.RESULT_OK, intent);
                        finishPicker();
                    }
                });
            }
            else
            {
                dv.setBackgroundColor(0x112233);
            }

            dv.setGravity(Gravity.CENTER);
            if (!blanc) {
                dv.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
            }

            // margine i dimenzije
            tableRow.addView(dv, cellParams);

            // The month is noted before stepping, so the loop ends right after the month's last
            // day. No trailing cells fill out the last row.
            int monthTemp = cal.get(Calendar.MONTH);

            cal.add(Calendar.DATE, 1);

            if(!blanc) {
                // posli mjesec zaustavi crtanje redova
                if (cal.get(Calendar.MONTH) != monthTemp) {
                    break;
                }
            }

            i++;
        }

        // Adds the final week row, which the loop leaves pending.
        tableLayout.addView(tableRow, tableRowPars);

        addBlankRow(weeksCount, tableLayout, tableRowPars, cellParams, cellParamsBlank, defaultCellMargin);

        tableLayout.refreshDrawableState();
    }

    // provjeri da li je odabrani dan oznacen u postavkama
    private boolean isEnabledWeekday(int weekday) {
        // Calendar numbers Sunday 1 and Monday to Saturday 2 to 7. Remapping Sunday to 8 and
        // subtracting one gives the setting's numbering, 1 for Monday to 7 for Sunday. With
        // "1,2,3,4,5", Friday (Calendar 6) matches 5, and Sunday (8 − 1 = 7) matches nothing. An
        // empty setting enables no day, and an entry that is not a plain integer, such as " 2",
        // makes parseInt throw NumberFormatException.
        if (enabledWeekdays.length() == 0) {
            return false;
        }
        String[] days = enabledWeekdays.split(",");
        for (String day : days) {
            if (weekday == Calendar.SUNDAY) {
                weekday = 8;
            }
            if (Integer.parseInt(day) == weekday - 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the grid and today's marker are rebuilt whenever the screen
        // comes back.
        rebuildGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the picker; the result set just before goes back to the caller.
     */
    private void finishPicker() {
        activity.finish();
    }
}
