package gmin.app.reservations.hr2.free;

import app.db.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Time picker, the counterpart of DatePickerAct. Extras in: "h", "m" (the time to start from, -1
 * for now), "mg" (the minute step), "svi" (echoed back) and "tt" (title). OK returns RESULT_OK with
 * the picked "h" and "m", "svi", and the time it was opened with in "fh" and "fm".
 */
public class TimePickerDlgAct extends Activity {

    NumberPicker hourPicker;
    NumberPicker minutePicker;
    int minuteStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_time_picker);

        final Intent intent = getIntent();
        Calendar now = Calendar.getInstance();
        int hour = intent.getIntExtra("h", -1);
        int minute = intent.getIntExtra("m", -1);
        if (hour < 0 || minute < 0) {
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        minuteStep = Math.max(1, Math.min(60, intent.getIntExtra("mg", 1)));

        ((TextView) findViewById(R.id.time_picker_title)).setText(intent.getStringExtra("tt"));

        hourPicker = (NumberPicker) findViewById(R.id.time_picker_hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hour);

        // The minute wheel shows 0, step, 2*step ... below 60; its value is the position.
        String[] minutes = new String[(59 / minuteStep) + 1];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format("%02d", i * minuteStep);
        }
        minutePicker = (NumberPicker) findViewById(R.id.time_picker_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minutes.length - 1);
        minutePicker.setDisplayedValues(minutes);
        minutePicker.setValue(Math.min(minute / minuteStep, minutes.length - 1));

        findViewById(R.id.time_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("svi", intent.getIntExtra("svi", -1));
                result.putExtra("h", hourPicker.getValue());
                result.putExtra("m", minutePicker.getValue() * minuteStep);
                result.putExtra("fh", intent.getIntExtra("h", -1));
                result.putExtra("fm", intent.getIntExtra("m", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.time_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
