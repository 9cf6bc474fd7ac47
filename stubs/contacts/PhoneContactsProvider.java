// Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts),
// which belongs to the phone and not to this app: on Robolectric it holds the contacts added with
// add() and answers queries on ContactsContract.Data with their name, phone and e-mail rows.
// It is registered under ContactsContract.AUTHORITY by whoever runs the app on the host.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneContactsProvider extends ContentProvider {

    private static final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    private static long lastId = 0;

    /** Adds a contact (its name, mobile and e-mail rows); returns its contact id. */
    public static synchronized long add(String givenName, String familyName, String mobile, String email) {
        long id = ++lastId;
        String name = (givenName + " " + familyName).trim();
        row(id, name, StructuredName.CONTENT_ITEM_TYPE, name, givenName, familyName);
        row(id, name, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE, null);
        row(id, name, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME, null);
        return id;
    }

    public static synchronized void clear() {
        rows.clear();
    }

    private static void row(long id, String name, String mimeType, Object data1, Object data2, Object data3) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put(Data.CONTACT_ID, id);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, data1);
        row.put(Data.DATA2, data2);
        row.put(Data.DATA3, data3);
        row.put(Data.DISPLAY_NAME, name);
        rows.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every held row, with the asked columns. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // The uri, the selection, its arguments and the sort order are ignored, so every held row
        // comes back in insertion order, whereas the real contacts provider filters and sorts. A
        // null projection, which the real provider takes as all columns, is not handled here.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (HashMap<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
