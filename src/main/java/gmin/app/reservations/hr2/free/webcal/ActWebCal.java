/*
 * Lets the user see and change the address of the web calendar, stored as a setting under
 * db_sett_webcal_url. The field is filled from that setting when the screen opens, and OK writes
 * the trimmed text back before the screen closes. Leaving any other way stores nothing and sets no
 * result.
 */
package gmin.app.reservations.hr2.free.webcal;

import app.db.SettingsManager;
import app.db.ThemeUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr2.free.R;

/**
 * Web-calendar settings: the address of the web calendar the appointments are published to. OK
 * saves it and returns RESULT_OK.
 */
public class ActWebCal extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title request come before setContentView, because Android rejects
        // requestWindowFeature after content is set and the layout is inflated in the theme
        // current at that moment.
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_web_cal);

        final EditText address = (EditText) findViewById(R.id.webCalAddress);
        address.setText(SettingsManager.getSettingValue(this, getString(R.string.db_sett_webcal_url)));

        findViewById(R.id.webCalOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress(address);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void saveAddress(EditText address) {
        // Trimmed, so stray spaces around a pasted address are not stored; an emptied field stores
        // an empty value, which SrvcWebCal.sync treats as no calendar at all.
        SettingsManager.setSettingValue(this, getString(R.string.db_sett_webcal_url), address.getText().toString().trim());
    }
}
