/*
 * Lets the user edit one weekday's working period with two time pickers. onCreate loads the stored
 * start and end through DayOfWeekRules.getDay and puts them in the pickers. The Done button checks
 * the order, writes the four values back through DayOfWeekRules.updateDay and closes. The day
 * number and the database helper are kept in fields because the click handlers use them after
 * onCreate returns. The helper is closed in onDestroy.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.DayOfWeekRules;
import app.db.ThemeUtils;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.ComponentActivity;

import java.text.DateFormatSymbols;

/**
 * Edits the working period of one weekday (extra "d": Calendar.DAY_OF_WEEK): its start and end
 * time. Done stores them in the day rules and returns RESULT_OK; an end not after the start is
 * refused with a message. Cancel returns RESULT_CANCELED.
 */
public class SetDayPeriodAct extends ComponentActivity {

    private AppDatabaseHelper dbHelper;
    private int day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_day_period);

        dbHelper = new AppDatabaseHelper(getApplicationContext());
        // The weekday number is later used directly as an index into DateFormatSymbols' weekday
        // names, which follow Calendar.DAY_OF_WEEK (1 to 7, with index 0 empty).
        day = getIntent().getIntExtra("d", -1);

        ((TextView) findViewById(R.id.dayName)).setText(new DateFormatSymbols().getWeekdays()[day]);

        final TimePicker start = (TimePicker) findViewById(R.id.periodStart);
        final TimePicker end = (TimePicker) findViewById(R.id.periodEnd);
        // Both pickers follow the device's 12/24-hour setting.
        boolean is24 = DateFormat.is24HourFormat(this);
        start.setIs24HourView(is24);
        end.setIs24HourView(is24);

        // The same four key names, read from string resources, are used to read the period here
        // and to write it at Done, so the stored row and the pickers stay in step.
        ContentValues rule = DayOfWeekRules.getDay(day, this, dbHelper);
        start.setHour(rule.getAsInteger(getString(R.string.reservation_ps)));
        start.setMinute(rule.getAsInteger(getString(R.string.reservation_psp)));
        end.setHour(rule.getAsInteger(getString(R.string.reservation_pe)));
        end.setMinute(rule.getAsInteger(getString(R.string.reservation_pep)));

        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The times are compared as minutes since midnight. For example, a start of 9:30
                // is 570 and an end of 9:15 is 555, so the period is refused. An end equal to the
                // start is refused as well.
                if (end.getHour() * 60 + end.getMinute() <= start.getHour() * 60 + start.getMinute()) {
                    ThemeUtils.showMessage(SetDayPeriodAct.this, getString(R.string.period_end_before_start));
                    return;
                }
                ContentValues period = new ContentValues();
                period.put(getString(R.string.reservation_ps), start.getHour());
                period.put(getString(R.string.reservation_psp), start.getMinute());
                period.put(getString(R.string.reservation_pe), end.getHour());
                period.put(getString(R.string.reservation_pep), end.getMinute());
                // Only the four period values are passed, so other fields of the day's rule are
                // not part of this update.
                DayOfWeekRules.updateDay(day, period, SetDayPeriodAct.this, dbHelper);
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The helper was opened in onCreate; it is closed here before the activity is torn down.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
