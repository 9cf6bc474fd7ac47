// Stand-in for the Bluetooth sync screen (the other device it syncs with is outside and can't be
// had here): it says so, changes nothing and returns RESULT_CANCELED.
package gmin.app.reservations.hr2.free.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

public class BTmainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.bt_sync_outside);
        layout.addView(text);
        Button close = new Button(this);
        close.setText(R.string.bt_sync_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
