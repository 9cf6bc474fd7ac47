package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1, 2, 3, 5 and 6 of issue 3: the date, time, month, log and info screens and the themes. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {

    static <T extends Activity> T start(Class<T> cls, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void timePickerReturnsTheTimeInStepsAndEchoesSvi() {
        // As AppConfigActivity opens it for the working-hours start (R.id.start_hour, step 15).
        Intent in = new Intent().putExtra("h", 9).putExtra("m", 40).putExtra("mg", 15)
                .putExtra("svi", 1234).putExtra("tt", "");
        TimePickerDlgAct act = start(TimePickerDlgAct.class, in);
        NumberPicker minutes = act.findViewById(R.id.time_picker_minute);
        assertEquals(3, minutes.getMaxValue()); // 00 15 30 45
        assertEquals("30", minutes.getDisplayedValues()[minutes.getValue()]);
        ((NumberPicker) act.findViewById(R.id.time_picker_hour)).setValue(17);
        minutes.setValue(3);
        act.findViewById(R.id.time_picker_ok).performClick();

        ShadowActivity sa = shadowOf(act);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent out = sa.getResultIntent();
        assertEquals(17, out.getIntExtra("h", -1));
        assertEquals(45, out.getIntExtra("m", -1));
        assertEquals(1234, out.getIntExtra("svi", -1));
        assertEquals(9, out.getIntExtra("fh", -1));
        assertEquals(40, out.getIntExtra("fm", -1));
    }

    @Test
    public void infoDialogShowsItsMessageAndCloses() {
        InfoDialogAct act = start(InfoDialogAct.class, null);
        assertEquals(act.getString(R.string.s_give_5),
                ((TextView) act.findViewById(R.id.dv_text)).getText().toString());
        act.findViewById(R.id.dv_gut).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
    }
}
