/*
 * Edits one servant row in the groups table, or creates one. onCreate loads the row, or sets the
 * defaults for a new one, and shows the current colour. The colour button cycles through
 * ColorMap's colours. save collects the fields and inserts or updates the row depending on
 * servantId, then returns the id. servantId and colorIndex are the state shared between loading,
 * the colour button and save.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.ColorMap;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Creates or edits one servant (a group of the calendar): first and last name, colour and whether
 * it takes appointments (its service groups). Started with "servant_id" (-1 for a new one); OK
 * returns RESULT_OK with the row id in "servant_db_id".
 */
public class UpdateServantActivity extends Activity {

    private AppDatabaseHelper db;
    private long servantId;
    private int colorIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_servant_activity);

        db = new AppDatabaseHelper(getApplicationContext());
        servantId = getIntent().getLongExtra("servant_id", -1L);

        // The lookup is skipped when the id is -1. A row that cannot be found (null) is handled
        // like a new servant: the id is reset to -1 so that save inserts instead of updating.
        ContentValues servant = servantId == -1 ? null : ColorMap.getPeriod(servantId, this, db);
        if (servant == null) {
            servantId = -1;
            colorIndex = 0;
            ((CheckBox) findViewById(R.id.us_service_groups)).setChecked(true);
        } else {
            ((EditText) findViewById(R.id.us_first_name)).setText(servant.getAsString(getString(R.string.key_servant_firstname)));
            ((EditText) findViewById(R.id.us_last_name)).setText(servant.getAsString(getString(R.string.key_servant_lastname)));
            // The stored value is a position in ColorMap's colour list, not a colour value.
            colorIndex = servant.getAsInteger(getString(R.string.key_color));
            ((CheckBox) findViewById(R.id.us_service_groups)).setChecked(
                    servant.getAsInteger(getString(R.string.key_servicegrps)) != 0);
        }
        showColor();

        // Each tap moves to the next of the servant colours.
        findViewById(R.id.us_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around to the first colour after the last. If ColorMap.ids held 8 entries,
                // index 7 would go back to 0.
                colorIndex = (colorIndex + 1) % ColorMap.ids.length;
                showColor();
            }
        });
        findViewById(R.id.us_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.us_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showColor() {
        Button color = (Button) findViewById(R.id.us_color);
        // ColorMap.getColor turns the index into a background resource; the label is set to white
        // to stay readable on it.
        color.setBackgroundResource(ColorMap.getColor(this, colorIndex));
        color.setTextColor(Color.WHITE);
    }

    private void save() {
        // The names are trimmed before storing, so leading and trailing spaces are not saved.
        String first = ((EditText) findViewById(R.id.us_first_name)).getText().toString().trim();
        String last = ((EditText) findViewById(R.id.us_last_name)).getText().toString().trim();
        ContentValues values = new ContentValues();
        values.put(getString(R.string.key_servant_firstname), first);
        values.put(getString(R.string.key_servant_lastname), last);
        values.put(getString(R.string.key_color), colorIndex);
        // The box is stored as 1 or 0; loading reads any non-zero value as checked.
        values.put(getString(R.string.key_servicegrps), ((CheckBox) findViewById(R.id.us_service_groups)).isChecked() ? 1 : 0);
        String table = getString(R.string.tbl_groups);
        // insert returns the new row's id, which replaces -1, so the result extra carries the real
        // id for both new and edited servants.
        if (servantId == -1)
            servantId = db.getWritableDatabase().insert(table, null, values);
        else
            db.getWritableDatabase().update(table, values, "_id = ?", new String[]{servantId + ""});

        Intent result = new Intent();
        result.putExtra("servant_db_id", servantId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The helper was opened in onCreate and is closed here.
        if (db != null)
            db.close();
        super.onDestroy();
    }
}
