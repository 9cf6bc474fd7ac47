/*
 * Shows a month grid that lets the user pick a day and returns it to the caller. onCreate reads
 * optional y, m and d extras into the shared calendar field and wires the previous, next and close
 * buttons. onStart reloads the static settings and calls buildCalendar. buildCalendar redraws the
 * whole table: a weekday header starting on Sunday, then week rows of day cells coloured by
 * whether the weekday is in the settings' day set, whether it is today, and whether countEntries
 * finds rows for that date. Tapping a day returns RESULT_OK with y, m, d and to_time extras and
 * finishes.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.CalendarDayView;
import app.db.DateFormatter;
import app.db.SettingsManager;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class MonthViewActivity extends Activity {
    AppDatabaseHelper dbHelper;
    SettingsManager settingsHelper;
    /**
     * Static, so it is shared by every instance; it is reloaded in onCreate and onStart and read
     * by isDayIncluded, which needs it loaded first.
     */
    static ContentValues settingsValues;
    Activity activity = this;
    /**
     * Holds the month on display; changeMonth moves it and buildCalendar reads only its year and
     * month.
     */
    Calendar calendar=Calendar.getInstance();
    TableLayout table=null;
    Handler handler=new Handler();
    int rowCount=0;

    /**
     * btn1 steps back one month and any other view steps forward. The step is tried on a copy so
     * calendar only moves when the new year stays within 1970 to 2100; for example, from January
     * 1970 btn1 yields December 1969, which is rejected and nothing changes. Always returns false.
     */
    private boolean changeMonth(View v) {
        // check intervals!
        int iInc=((v.getId()==R.id.btn1)?-1:1);
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(calendar.getTimeInMillis());
        c.add(Calendar.MONTH, iInc);
        if (c.get(Calendar.YEAR)>=1970 && c.get(Calendar.YEAR)<=2100) {
            calendar.add(Calendar.MONTH, iInc);
            ((TextView)findViewById(R.id.tvd)).setText(DateFormatter.getMonthName(calendar)+" "+calendar.get(Calendar.YEAR));
            buildCalendar();
        }
        return(false);
    }

    private void buildCalendar() {
        int vol=-1;
        // The same pixel value serves as the left and right cell margin and as the padding of each
        // week row.
        int PX2 = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.m_horizontal_padding);

        TableLayout.LayoutParams tableLayParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableLayParams.setMargins(0, 0, 0, 0);
        TableRow.LayoutParams rowLayParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        rowLayParams.setMargins(PX2, 0, PX2, 0);
        rowLayParams.height = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.m_cell_height);
        rowLayParams.width = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.m_cell_width);
        table.setPadding(2, 2, 2, 2);
        // Clearing first lets repeated calls, from every onStart and every month change, replace
        // the grid instead of appending a second one.
        table.removeAllViews();
        Calendar cCurr = Calendar.getInstance();
        // Today's date is captured before cCurr is reused as the walking cursor, so the today
        // check later compares against the real current date.
        int iYear1=cCurr.get(Calendar.YEAR);
        int iMonth1=cCurr.get(Calendar.MONTH);
        int iDay1=cCurr.get(Calendar.DAY_OF_MONTH);
        cCurr.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cCurr.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cCurr.set(Calendar.DAY_OF_MONTH, 1);
        cCurr.set(Calendar.HOUR_OF_DAY, 1);
        // Weekday of the 1st of the displayed month; the day loop uses it to find the first cell
        // that belongs to the month.
        int iDow0 = cCurr.get(Calendar.DAY_OF_WEEK);
        int iDow;
        TableRow tableRow = new TableRow(getApplicationContext());
        // Walking seven consecutive days from a Sunday yields header labels in Sunday-to-Saturday
        // order. The string resources number days from Monday, so s_day_6_short is Sunday's label.
        cCurr.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (iDow=0; iDow<7; iDow++) {
            TextView tvTemp1 = new TextView(getApplicationContext());
            ThemeUtils.applyTextStyle(activity, tvTemp1, R.style.TextAppearance_Medium);
            tvTemp1.setContentDescription("dy"+iDow);
            tvTemp1.setPadding(0, 0, 0, 0);
            if (cCurr.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) {
                tvTemp1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorRed));
            } else {
                tvTemp1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorLtText));
            }
            tvTemp1.setGravity(Gravity.CENTER);
            switch (cCurr.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_0_short));
                    break;
                case Calendar.TUESDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_1_short));
                    break;
                case Calendar.WEDNESDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_2_short));
                    break;
                case Calendar.THURSDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_3_short));
                    break;
                case Calendar.FRIDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_4_short));
                    break;
                case Calendar.SATURDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_5_short));
                    break;
                case Calendar.SUNDAY:
                    tvTemp1.setText(getApplicationContext().getString(R.string.s_day_6_short));
                    break;
            }
            cCurr.add(Calendar.DAY_OF_MONTH, 1);
            tableRow.addView(tvTemp1, rowLayParams);
        }
        table.addView(tableRow, tableLayParams);
        // Resets to the 1st of the displayed month and steps back to the Sunday on or before it,
        // so the first column is always Sunday; if the 1st is a Wednesday, three blank leading
        // cells are produced.
        cCurr.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cCurr.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cCurr.set(Calendar.DAY_OF_MONTH, 1);
        cCurr.set(Calendar.HOUR_OF_DAY, 1);
        while (cCurr.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY) {
            cCurr.add(Calendar.DAY_OF_MONTH, -1);
        }
        // True for leading cells before the 1st. Since the cursor starts on the Sunday on or
        // before the 1st and advances one day per cell, the first weekday match with iDow0 is the
        // 1st itself, within seven steps.
        boolean bMonNc=true;
        // 52 is only a ceiling; the most a month needs is six leading cells plus 31 days, 37 in
        // all, and the loop breaks right after the month's last day.
        for (int i0=0; i0<52; i0++) {
            if (cCurr.get(Calendar.DAY_OF_WEEK)==iDow0) {
                bMonNc=false;
            }
            // Every seventh cell starts a new row. At index 0 tableRow still refers to the header
            // row, which was already added, so adding is skipped there to avoid adding it twice.
            if (i0%7==0) {
                if (i0>0) {
                    table.addView(tableRow, tableLayParams);
                }
                tableRow = new TableRow(getApplicationContext());
                tableRow.setPadding(PX2, PX2, PX2, PX2);
            }
            CalendarDayView tvTemp1 = new CalendarDayView(getApplicationContext(),
                    cCurr.get(Calendar.YEAR), cCurr.get(Calendar.MONTH), cCurr.get(Calendar.DAY_OF_MONTH
                    ));
            ThemeUtils.applyDayStyle(activity, tvTemp1, R.style.TextAppearance_Medium);
            tvTemp1.setTextColor(Color.WHITE);
            tvTemp1.setPadding(0, 0, 0, 0);
            if (!bMonNc) {
                boolean bToday=(cCurr.get(Calendar.YEAR)==iYear1 && cCurr.get(Calendar.MONTH
                )==iMonth1 && cCurr.get(Calendar.DAY_OF_MONTH)==iDay1);
                // Weekdays outside the configured set get the red background, or blue when the day
                // is today; included weekdays get the plain background, or green when today.
                boolean bSelInclude = isDayIncluded(cCurr.get(Calendar.DAY_OF_WEEK));
                if (!bSelInclude) {
                    if (!bToday) {
                        tvTemp1.setBackgroundResource(ThemeUtils.getThemeDrawable(activity, R.attr.appRednessBg));
                        tvTemp1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorLtText));
                    } else {
                        tvTemp1.setBackgroundResource(ThemeUtils.getThemeDrawable(activity, R.attr.appBlueBg));
                        tvTemp1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorWhite));
                        tvTemp1.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    if (!bToday) {
                        tvTemp1.setBackgroundResource(ThemeUtils.getThemeDrawable(activity, R.attr.appBg));
                        tvTemp1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorLtText));
                    } else {
                        tvTemp1.setBackgroundResource(ThemeUtils.getThemeDrawable(activity, R.attr.appGreenBg));
                        tvTemp1.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorWhite));
                        tvTemp1.setTypeface(null, Typeface.BOLD);
                    }
                }
                // The text colour set here overrides the ones chosen above: yellow when at least
                // one matching row exists, light grey otherwise.
                vol=countEntries(cCurr.get(Calendar.YEAR), cCurr.get(Calendar.MONTH), cCurr.get(Calendar.DAY_OF_MONTH));
                if (vol>0) tvTemp1.setTextColor(Color.YELLOW); // has entries
                else tvTemp1.setTextColor(Color.LTGRAY);
                // The listener reads the date from the clicked view rather than from cCurr,
                // because cCurr keeps advancing after the listener is created.
                tvTemp1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        CalendarDayView dayView = (CalendarDayView)v;
                        intent.putExtra("y", dayView.year);
                        intent.putExtra("m", dayView.month);
                        intent.putExtra("d", dayView.day);
                        // The returned time is always the fixed value 12:00.
                        intent.putExtra("to_time", "12:00");
                        setResult(RESULT_OK, intent);
                        finishActivity();
                    }
                });
            } else {
                // Leading cells get no text and no click listener.
                tvTemp1.setBackgroundColor(0x112233);
            }
            tvTemp1.setGravity(Gravity.CENTER);
            if (!bMonNc) {
                tvTemp1.setText("" + cCurr.get(Calendar.DAY_OF_MONTH));
            }
            tableRow.addView(tvTemp1, rowLayParams);
            // The month is remembered before advancing so the loop can stop right after the last
            // day; a 30-day month ending on a Tuesday leaves a final row of three cells.
            int iMonth = cCurr.get(Calendar.MONTH);
            cCurr.add(Calendar.DAY_OF_MONTH, 1);
            if (!bMonNc && cCurr.get(Calendar.MONTH)!=iMonth) break;
        }
        // Adds the last row in progress, which the loop never adds itself because it stops before
        // reaching the next row boundary.
        table.addView(tableRow, tableLayParams);
        table.refreshDrawableState();

    }

    /**
     * Settings hold comma-separated numbers where 1 is Monday through 6 for Saturday and 7 for
     * Sunday, matched against the Calendar weekday minus one; for example "1,2,3,4,5" includes
     * Monday to Friday. An empty string excludes every day, and a non-numeric entry makes parseInt
     * throw NumberFormatException.
     */
    private boolean isDayIncluded(int dow) {
        String oRes = MonthViewActivity.settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.s_0035));
        if (oRes.length()==0) return(false); // no days selected
        int i0, i1, iDow;
        if (dow==Calendar.SUNDAY) {
            iDow=8; // treat Sunday as (rightmost+1) not as (leftmost)
        } else {
            iDow=dow; // came from the 'caller'
        }
        String aS[] = oRes.split(",");
        for (i0 = 0; i0 < aS.length; i0++) {
            i1=Integer.parseInt(aS[i0]);
            if (iDow-1==i1) return(true); // found in set
        }

        return(false); // finished the enum but not found, means not included
    }

    private void finishActivity() {
        activity.finish();
    }

    /**
     * Counts rows in the configured table whose dateType equals CONST_DTYPE_RES and whose year,
     * month and day match. Month is the zero-based Calendar value passed by buildCalendar. Values
     * are bound through selection arguments, and the result is 0 when the cursor is null or empty.
     * buildCalendar calls this once per in-month cell, so a build runs up to 31 queries on the UI
     * thread.
     */
    int countEntries(int iYear, int iMonth, int iDay) {
        int iC2;
        String table1 = getResources().getString(R.string.TABLE_NAME);

        String colsRem[] = new String[] {
                "_id"
                , getResources().getString(R.string.year)
                , getResources().getString(R.string.month)
                , getResources().getString(R.string.day)
                , getResources().getString(R.string.dateType)
        };

        String w1 = getResources().getString(R.string.dateType)+" = ? AND "
                +getResources().getString(R.string.year)+" = ? AND "
                +getResources().getString(R.string.month)+" = ? AND "
                +getResources().getString(R.string.day)+" = ?";
        String wecs2[] = new String[] {
                ""+getResources().getInteger(R.integer.CONST_DTYPE_RES)
                , ""+iYear
                , ""+iMonth
                , ""+iDay
        };
        SQLiteDatabase db1 = dbHelper.getReadableDatabase();
        Cursor c = db1.query(table1, colsRem, w1, wecs2, null, null, null, null);
        iC2=0;
        // moveToFirst returns false for an empty result, which leaves the count at 0.
        if (c!=null && c.moveToFirst()) {
            iC2=c.getCount();
        }
        if (c!=null) c.close();
        return (iC2);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyWindowTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zzz_activity_calendar_month);
        dbHelper = new AppDatabaseHelper(getApplicationContext());
        settingsHelper = new SettingsManager(getApplicationContext());
        settingsValues=SettingsManager.loadValues(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.s_ttl_month_view));
        Intent intent = getIntent();
        // The hour is set before the optional date extras are applied, matching the hour
        // buildCalendar uses for its cursor.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        int iYear=intent.getIntExtra("y", -1);
        int iMonth=intent.getIntExtra("m", -1);
        int iDay=intent.getIntExtra("d", -1);
        // Extras apply only when y is above 0 and m is given; otherwise the current date stays.
        if (iYear>0 && iMonth>=0) calendar.set(iYear, iMonth, iDay);
        table=(TableLayout)findViewById(R.id.tbl_cal);
        ((TextView)findViewById(R.id.tvd)).setText(DateFormatter.getMonthName(calendar) + " " + calendar.get(Calendar.YEAR));
        // Both arrow buttons share changeMonth, which tells them apart by view id.
        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMonth(v);
            }
        });
        findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMonth(v);
            }
        });
        findViewById(R.id.btn0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The helper is closed before calling super, the reverse of the order used in
        // LogViewActivity.
        if (dbHelper!=null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here picks up settings changed while this screen was stopped, before the grid
        // is rebuilt.
        settingsValues=SettingsManager.loadValues(getApplicationContext()); // refresh!
        // onStart runs after onCreate, so this title replaces the one set in onCreate.
        setTitle(getApplicationContext().getResources().getString(R.string.s_mnu_month));
        buildCalendar();
    }
}
