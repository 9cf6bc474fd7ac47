/*
 * Reads all the name, phone and e-mail rows of the device's contacts in one query and merges them
 * per contact into the map. It then lists one checkbox per contact, tagged with the contact id.
 * Import walks the checkboxes, looks each checked one up in the map by its tag, saves it as a new
 * customer and returns RESULT_OK. Without the contacts permission it asks for it and shows the
 * list only if the permission is granted; otherwise it shows the empty label.
 */
package gmin.app.reservations.hr2.free;

import app.db.AppDatabaseHelper;
import app.db.AppPermissionChecker;
import app.db.AppointmentQueries;
import app.db.ThemeUtils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

/**
 * The device's contacts, each with a box; the checked ones are imported as customers (first and
 * last name, mobile, e-mail). Needs the contacts permission, which it asks for when missing.
 */
public class PhoneContactsListAct extends Activity {

    private static final int CONTACTS_REQUEST = 1;

    /** One contact: {first name, last name, phone, e-mail, display name}. */
    private final LinkedHashMap<Long, String[]> contacts = new LinkedHashMap<Long, String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.phone_contacts_list);
        findViewById(R.id.pcl_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importChecked();
            }
        });
        findViewById(R.id.pcl_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // requestPermissions shows the system dialog, and the answer arrives in
        // onRequestPermissionsResult under CONTACTS_REQUEST.
        if (AppPermissionChecker.hasContactsPermission(this))
            showContacts();
        else
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, an empty result or a different request code leaves the list empty and shows
        // the empty label.
        if (requestCode == CONTACTS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            showContacts();
        else
            findViewById(R.id.pcl_empty).setVisibility(View.VISIBLE);
    }

    private void showContacts() {
        contacts.clear();
        // Rows are sorted by display name, and the LinkedHashMap keeps the order in which each
        // contact is first seen, so the checkboxes appear in display-name order.
        Cursor c = getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DISPLAY_NAME},
                Data.MIMETYPE + " IN (?, ?, ?)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE},
                Data.DISPLAY_NAME);
        while (c != null && c.moveToNext()) {
            // A contact has several data rows. The first row seen creates its array, filled with
            // empty strings so the later isEmpty() checks never meet null.
            String[] contact = contacts.get(c.getLong(0));
            if (contact == null) {
                contact = new String[]{"", "", "", "", c.getString(5) == null ? "" : c.getString(5)};
                contacts.put(c.getLong(0), contact);
            }
            String mimeType = c.getString(1);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // For structured names, DATA2 is the given name and DATA3 the family name; a null
                // part becomes an empty string.
                contact[0] = c.getString(3) == null ? "" : c.getString(3);
                contact[1] = c.getString(4) == null ? "" : c.getString(4);
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && c.getString(2) != null
                    && (contact[2].isEmpty() || c.getInt(3) == Phone.TYPE_MOBILE)) {
                // DATA1 is the number and DATA2 its type. The first number is kept, but any later
                // mobile number replaces it, so the last mobile row wins.
                contact[2] = c.getString(2);
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType) && c.getString(2) != null && contact[3].isEmpty()) {
                // Only the first e-mail address is kept.
                contact[3] = c.getString(2);
            }
        }
        if (c != null)
            c.close();

        LinearLayout list = (LinearLayout) findViewById(R.id.pcl_list);
        list.removeAllViews();
        for (Long id : contacts.keySet()) {
            String[] contact = contacts.get(id);
            CheckBox box = new CheckBox(this);
            // The contact id tag links the box back to its map entry on import.
            box.setTag(id);
            // The label is the display name, followed by the chosen phone after a slash when there
            // is one.
            box.setText(contact[4] + (contact[2].isEmpty() ? "" : "  /  " + contact[2]));
            list.addView(box);
        }
        findViewById(R.id.pcl_empty).setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void importChecked() {
        AppDatabaseHelper db = new AppDatabaseHelper(getApplicationContext());
        LinearLayout list = (LinearLayout) findViewById(R.id.pcl_list);
        // Every child of the list is one of these checkboxes, in the order they were added.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            if (!box.isChecked())
                continue;
            String[] contact = contacts.get((Long) box.getTag());
            ContentValues values = new ContentValues();
            // When the contact has neither a given nor a family name, its display name becomes the
            // first name and the last name stays empty.
            boolean named = !(contact[0] + contact[1]).isEmpty();
            values.put(getString(R.string.customer_fn), named ? contact[0] : contact[4]);
            values.put(getString(R.string.customer_ln), contact[1]);
            values.put(getString(R.string.databaseFieldNameMobile), contact[2]);
            values.put(getString(R.string.customer_email), contact[3]);
            // Passing -1 asks saveCustomer to add a new customer for each checked contact.
            AppointmentQueries.saveCustomer(this, db, -1, values);
        }
        // One helper serves all the saves and is closed once they are done. With nothing checked,
        // the screen still returns RESULT_OK.
        db.close();
        setResult(RESULT_OK);
        finish();
    }
}
