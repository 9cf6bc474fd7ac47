/*
 * Lists the servant groups and opens UpdateServantActivity for one of them or for a new one.
 * ServantSelector.fillList builds the rows and reports a tapped row's id through a Handler
 * callback, which goes to edit. When the editor returns with RESULT_OK, onActivityResult rebuilds
 * the list through showGroups. One database helper lives from onCreate to onDestroy.
 */
package gmin.app.reservations.hr2.free.grps;

import app.db.AppDatabaseHelper;
import app.db.ServantSelector;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.UpdateServantActivity;

/**
 * The groups (servants) list, each on its colour. A tapped group opens UpdateServantActivity to
 * edit it, the add button opens it for a new one; the list is read again when it returns.
 */
public class ActGrps extends ComponentActivity {

    /**
     * The request code lets onActivityResult recognise results that come back from the editor.
     */
    private static final int EDIT_REQUEST = 23942;

    private AppDatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_grps);
        db = new AppDatabaseHelper(getApplicationContext());

        findViewById(R.id.grpsAddBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells UpdateServantActivity to create a new servant.
                edit(-1L);
            }
        });
        findViewById(R.id.grpsBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        showGroups();
    }

    private void edit(long servantId) {
        Intent intent = new Intent(this, UpdateServantActivity.class);
        intent.putExtra("servant_id", servantId);
        startActivityForResult(intent, EDIT_REQUEST);
    }

    private void showGroups() {
        LinearLayout list = (LinearLayout) findViewById(R.id.grpsList);
        // The old rows are cleared first; otherwise refilling after an edit would add the groups a
        // second time.
        list.removeAllViews();
        ServantSelector.fillList(this, db, list, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The message's obj holds the tapped servant's row id as a Long.
                edit((Long) msg.obj);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved edit triggers a refresh; a cancelled edit leaves the list as it is.
        if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK) {
            showGroups();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate.
        db.close();
    }
}
