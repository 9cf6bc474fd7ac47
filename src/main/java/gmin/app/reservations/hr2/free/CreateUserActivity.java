/*
 * Loads the customer named by the intent into the form, or starts an empty form for a new one. The
 * chosen servant id is kept in a field that the servant button displays. The database helper
 * opened in onCreate serves the load, the servant picker and the save, and is closed in onDestroy.
 * Saving checks the name, writes every field through AppointmentQueries.saveCustomer and returns
 * the resulting id; cancelling returns RESULT_CANCELED.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.AppointmentQueries;
import app.db.ColorMap;
import app.db.ServantSelector;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Creates or edits one customer: first and last name, mobile, e-mail and servant (colour group).
 * In: "user_db_id" (int or long; -1 = a new customer) and, optionally, a last name to start with
 * under the key that is the value of R.string.key_lastname. Out: RESULT_OK with "user_db_id" (long).
 */
public class CreateUserActivity extends Activity {

    private AppDatabaseHelper db;
    private long customerId = -1;
    private long servantId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.create_user_activity);
        db = new AppDatabaseHelper(getApplicationContext());

        // The id is read as a plain Object so that both an int and a long extra are accepted. Any
        // other type leaves the id at -1.
        Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get("user_db_id");
        if (id instanceof Number)
            customerId = ((Number) id).longValue();
        ContentValues customer = customerId < 0 ? null : AppointmentQueries.getCustomer(customerId, this, db);
        // An id that finds no customer is handled like a new customer: the id goes back to -1, so
        // saving takes the new-customer path.
        if (customer == null) {
            customerId = -1;
            String lastName = getIntent().getStringExtra(getString(R.string.key_lastname));
            if (lastName != null)
                text(R.id.cu_last_name).setText(lastName);
        } else {
            text(R.id.cu_first_name).setText(customer.getAsString(getString(R.string.customer_fn)));
            text(R.id.cu_last_name).setText(customer.getAsString(getString(R.string.customer_ln)));
            text(R.id.cu_mobile).setText(customer.getAsString(getString(R.string.databaseFieldNameMobile)));
            text(R.id.cu_email).setText(customer.getAsString(getString(R.string.customer_email)));
            Long servant = customer.getAsLong(getString(R.string.key_cust_servantid));
            // A missing servant value is stored as -1.
            servantId = servant == null ? -1 : servant;
        }
        showServant();

        findViewById(R.id.cu_servant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServantSelector.show(CreateUserActivity.this, v, db, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // A null obj means the picker returned without a choice, so the current
                        // servant is kept.
                        if (msg.obj != null) {
                            servantId = (Long) msg.obj;
                            showServant();
                        }
                        return true;
                    }
                });
            }
        });
        findViewById(R.id.cu_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private EditText text(int id) {
        return (EditText) findViewById(id);
    }

    /** The servant's name on its colour, or the plain label while none is chosen. */
    private void showServant() {
        Button button = (Button) findViewById(R.id.cu_servant);
        // When the lookup finds nothing, the button is left unchanged, with its label and
        // background from the layout.
        ContentValues servant = ColorMap.getPeriod(servantId, this, db);
        if (servant != null) {
            // trim() drops the space left over when one of the two names is empty.
            button.setText((servant.getAsString(getString(R.string.key_servant_firstname)) + " "
                    + servant.getAsString(getString(R.string.key_servant_lastname))).trim());
            button.setBackgroundResource(ColorMap.getColor(this, servant.getAsInteger(getString(R.string.key_color))));
        }
    }

    private void save() {
        String first = text(R.id.cu_first_name).getText().toString().trim();
        String last = text(R.id.cu_last_name).getText().toString().trim();
        // Either name is enough. Saving is blocked only when both are empty, and then a message is
        // shown and the form stays open.
        if (first.isEmpty() && last.isEmpty()) {
            ThemeUtils.showMessage(this, getString(R.string.cu_name_missing));
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.customer_fn), first);
        values.put(getString(R.string.customer_ln), last);
        values.put(getString(R.string.databaseFieldNameMobile), text(R.id.cu_mobile).getText().toString().trim());
        values.put(getString(R.string.customer_email), text(R.id.cu_email).getText().toString().trim());
        // servantId is written even when it is -1.
        values.put(getString(R.string.key_cust_servantid), servantId);
        // Whatever id saveCustomer returns is sent back as a long under user_db_id, for a new
        // customer and an edited one alike.
        customerId = AppointmentQueries.saveCustomer(this, db, customerId, values);
        setResult(RESULT_OK, new Intent().putExtra("user_db_id", customerId));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper lives as long as the activity because the click handlers use it, and it is
        // closed only here.
        db.close();
    }
}
