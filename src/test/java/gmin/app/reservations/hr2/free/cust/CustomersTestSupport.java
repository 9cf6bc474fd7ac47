package gmin.app.reservations.hr2.free.cust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.AppDatabaseHelper;
import gmin.app.reservations.hr2.free.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

/** Rows in the database, popups, row texts and a picked folder for the customer and search tests. */
class CustomersTestSupport {

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static long insert(int table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put(s((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        return new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(s(table), null, v);
    }

    static long servant(String first, int color) {
        return insert(R.string.tbl_groups, R.string.key_servant_firstname, first, R.string.key_servant_lastname, "",
                R.string.group_color, color);
    }

    static long customer(String first, String last, String mobile, String email, long servant) {
        return insert(R.string.tbl_customers, R.string.customer_fn, first, R.string.customer_ln, last,
                R.string.databaseFieldNameMobile, mobile, R.string.customer_email, email, R.string.key_cust_servantid, servant);
    }

    /** Today plus days, at hour:00. */
    static Calendar day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    static long reservation(Calendar at, String title, String notes, long servant, String customers) {
        return insert(R.string.tbl_appointments, R.string.db_trans_fn_year, at.get(Calendar.YEAR),
                R.string.db_trans_fn_month, at.get(Calendar.MONTH), R.string.db_trans_fn_date, at.get(Calendar.DAY_OF_MONTH),
                R.string.db_trans_fn_stime, at.get(Calendar.HOUR_OF_DAY), R.string.db_trans_fn_stimemin, 0,
                R.string.db_trans_fn_eh, at.get(Calendar.HOUR_OF_DAY) + 1, R.string.db_trans_fn_em, 0,
                R.string.db_trans_fn_namesurname, title, R.string.db_trans_fn_notes, notes,
                R.string.db_trans_fn_colorid, servant, R.string.db_trans_fn_namesurnid, customers);
    }

    static int count(int table) {
        Cursor c = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query(s(table), null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the popup window shown last. */
    static View popupItem(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The texts of a row's text views, joined by "|". */
    static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String all = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all += (all.isEmpty() ? "" : "|") + text(((ViewGroup) view).getChildAt(i));
        return all;
    }

    static ArrayList<String> rows(Activity a, int listId) {
        ArrayList<String> rows = new ArrayList<String>();
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i)));
        return rows;
    }

    /**
     * Answers the folder picker the activity started with a folder of the stand-in document
     * provider below; returns that folder's one file's text.
     */
    static String pickFolderAndReadReport(Activity a, File dir) throws IOException {
        ProviderInfo info = new ProviderInfo();
        info.authority = "customers.test.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        FolderProvider.dir = dir;
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(17032, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(info.authority, "root")));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return files[0].getName() + "\n" + new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    /** A document provider over one folder, standing in for the folder the user picks. */
    public static class FolderProvider extends DocumentsProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{"root_id"});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            MatrixCursor c = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            c.addRow(new Object[]{documentId, documentId, "root".equals(documentId) ? Document.MIME_TYPE_DIR : "text/html",
                    Document.FLAG_DIR_SUPPORTS_CREATE});
            return c;
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return true;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                new File(dir, displayName).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return displayName;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
