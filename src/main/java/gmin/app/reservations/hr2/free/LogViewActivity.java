/*
 * Displays a formatted log in a scrolling text view. onCreate builds the settings and database
 * helpers, onStart passes both to LogFormatter to fill the text, and onDestroy closes the database
 * helper. Because the refresh runs from onStart, the log is rebuilt every time the screen becomes
 * visible again, not only when it is first created.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import util.LogFormatter;
import app.db.SettingsManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class LogViewActivity extends Activity {
    private SettingsManager settingsHelper = null;
    private AppDatabaseHelper dbHelper = null;
    Activity activity = this;

    /**
     * Runs on the UI thread: it sets a loading message in one view, then fills another view with
     * the formatted log synchronously. It relies on settingsHelper and dbHelper, which onCreate
     * assigns before onStart can call this.
     */
    private void refreshLog() {
        ((TextView)findViewById(R.id.edt0)).setText(activity.getString(R.string.s_loading_log));
        ((TextView)findViewById(R.id.udt1)).setText(LogFormatter.format(activity, settingsHelper, dbHelper));
        ((TextView)findViewById(R.id.udt1)).invalidate();
        // scroll to the end of the log once the text has been laid out
        final Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                ((ScrollView)findViewById(R.id.sv2)).scrollTo(0, ((ScrollView)findViewById(R.id.sv2)).getBottom());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zzz_log_view);
        settingsHelper = new SettingsManager(activity);
        dbHelper = new AppDatabaseHelper(getApplicationContext());
        ((Button)findViewById(R.id.btn0)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate; the null check covers a destroy that happens
        // before onCreate reached that assignment.
        if (dbHelper!=null) dbHelper.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshLog();
    }
}
