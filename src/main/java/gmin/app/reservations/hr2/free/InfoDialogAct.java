/*
 * Shows a themed, title-less screen that displays one fixed string resource and closes when its
 * single button is tapped, reporting RESULT_CANCELED back to the activity that started it.
 */
package gmin.app.reservations.hr2.free;

import app.db.ThemeUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class InfoDialogAct extends Activity {
    Activity act = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(act);
        // Android requires requestWindowFeature to run before setContentView, otherwise it throws,
        // so this call cannot move below the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zzz_info_dialog);

        ((TextView)findViewById(R.id.dv_text)).setText(getString(R.string.s_give_5));

        View dvBut = findViewById(R.id.dv_gut);
        dvBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
