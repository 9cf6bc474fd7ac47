/*
 * Test helpers over the app's real database and UI: each database helper opens its own
 * AppDatabaseHelper and closes it before returning, so tests never hold a connection. Row builders
 * (servant, customer, appointment) all go through insert with resource ids for table and column
 * names; UI helpers idle the main looper after clicks; folderTree and pickFolder serve a local
 * folder through FolderProvider, whose static dir they set, so a picker started by the activity
 * can be answered.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.AppDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Steps the screen tests share: rows in the app's database, screens, popups, dialogs, a picked folder. */
public final class TestSupport {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static String s(int id) {
        return context().getString(id);
    }

    /** Inserts a row; pairs are (column name resource, value). */
    public static long insert(int table, Object... pairs) {
        // Pairs go in order (name, value), so an odd count throws; every value is stored as its
        // String.valueOf text, and a later pair for the same column replaces an earlier one.
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put(s((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        AppDatabaseHelper db = new AppDatabaseHelper(context());
        try {
            // Returns the new row id, or -1 when the insert fails.
            return db.getWritableDatabase().insert(s(table), null, v);
        } finally {
            db.close();
        }
    }

    /** The row of the table whose column equals the value, or null. */
    public static ContentValues row(int table, String column, Object value) {
        AppDatabaseHelper db = new AppDatabaseHelper(context());
        // Unlike insert, column is a raw column name; the value is bound as text and only the
        // first matching row is returned.
        Cursor c = db.getReadableDatabase().query(s(table), null, column + " = ?",
                new String[]{String.valueOf(value)}, null, null, null);
        try {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        } finally {
            c.close();
            db.close();
        }
    }

    public static long count(int table) {
        return count(table, null);
    }

    /** The number of the table's rows that meet the where clause (all if null). */
    public static long count(int table, String where) {
        AppDatabaseHelper db = new AppDatabaseHelper(context());
        try {
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), s(table), where);
        } finally {
            db.close();
        }
    }

    /** A servant (group) with a colour, able to take appointments. */
    public static long servant(String first, String last, int color) {
        return insert(R.string.tbl_groups, R.string.key_servant_firstname, first, R.string.key_servant_lastname, last,
                R.string.key_color, color, R.string.key_servicegrps, 1);
    }

    public static long customer(String first, String last, String mobile, String email, long servant) {
        return insert(R.string.tbl_customers, R.string.key_firstname, first, R.string.key_lastname, last,
                R.string.key_mobiletel, mobile, R.string.key_email, email, R.string.key_cust_servantid, servant);
    }

    /** An appointment on the day's date from hour:00 to hour+1:00, with more (column, value) pairs. */
    public static long appointment(Calendar day, int hour, Object... more) {
        // key_month takes Calendar.MONTH as it stands, zero-based; hour 23 gives endhour 24
        // without wrapping.
        ArrayList<Object> pairs = new ArrayList<Object>(Arrays.asList(R.string.key_year, day.get(Calendar.YEAR),
                R.string.key_month, day.get(Calendar.MONTH), R.string.key_day, day.get(Calendar.DAY_OF_MONTH),
                R.string.key_starthour, hour, R.string.key_startminute, 0, R.string.key_endhour, hour + 1,
                R.string.key_endminute, 0));
        // Extra pairs come last, so they override the defaults: appointment(day, 9,
        // R.string.key_endhour, 11) runs from 9:00 to 11:00.
        pairs.addAll(Arrays.asList(more));
        return insert(R.string.tbl_appointments, pairs.toArray());
    }

    /** Today plus days, at hour:minute:00. */
    public static Calendar daysFromNow(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // add rolls over month and year: 31 January plus 1 gives 1 February.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume and shows it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        // Idling after the click runs what the click posted, so callers can check its effects at
        // once.
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        // Reads the application shadow's latest popup, so it reflects the last popup shown
        // anywhere in the test.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static View popup(int id) {
        return popup().findViewById(id);
    }

    /** A view of the dialog shown last. */
    public static View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The views of the type in the tree, depth first. */
    public static <T extends View> ArrayList<T> views(View root, Class<T> type) {
        ArrayList<T> found = new ArrayList<T>();
        // The root counts too, before its children, so the list is in pre-order.
        if (type.isInstance(root))
            found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first view of the type in the tree showing the text, or null. */
    public static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : views(root, type))
            if (text.contentEquals(view.getText()))
                return view;
        return null;
    }

    /** The activity's list, laid out tall enough to bind all its rows. */
    public static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // 480×4000 px exactly, tall enough that the list binds every row of a test-sized data set
        // instead of only the first screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Serves dir as the folder the user picks in the system's folder picker; returns its tree uri. */
    public static Uri folderTree(File dir) {
        // Registers the provider under the authority "test.documents"; dir is static, so each call
        // replaces the folder for every provider instance.
        Robolectric.buildContentProvider(FolderProvider.class).create("test.documents");
        FolderProvider.dir = dir;
        return DocumentsContract.buildTreeDocumentUri("test.documents", "root");
    }

    /**
     * Answers the folder picker the activity started (StorageAccess's request) with dir; returns the
     * text of the one file the activity then wrote there.
     */
    public static String pickFolder(Activity activity, File dir) throws IOException {
        Uri tree = folderTree(dir);
        // The activity must have just asked for a document tree with request code 17032.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(17032, pick.requestCode);
        // The file must be written by the time receiveResult returns; dir should start empty,
        // since exactly one file is expected.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    /** A folder of this machine served as one document tree, standing in for the folder the user picks. */
    public static class FolderProvider extends ContentProvider {
        static File dir;

        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            // Id "root" is the folder itself; any other id is a file name directly inside it, so
            // the tree is one level deep.
            return "root".equals(id) ? dir : new File(dir, id);
        }

        /** The document, or the folder's children. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection gets the four basic document columns; MatrixCursor ignores added
            // values whose column is not in the projection, such as size here.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            // A uri ending in /children lists the folder's entries; any other names one document.
            // Every row claims write and create support so callers may write into it.
            for (File f : uri.getPath().endsWith("/children") ? dir.listFiles() : new File[]{file(uri)})
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.equals(dir) ? "root" : f.getName())
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE)
                        .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            return c;
        }

        /** DocumentsContract.createDocument's call: a new empty file in the folder. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call is handled as document creation: the name comes from the display-name
            // extra and the parent tree uri from the "uri" extra.
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                new File(dir, name).createNewFile();
            } catch (IOException e) {
                // A null bundle when the file cannot be created.
                return null;
            }
            Bundle out = new Bundle();
            // The new document's id is its bare name, matching file()'s lookup.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree((Uri) extras.getParcelable("uri"), name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode text, such as "w" or "rw", becomes open flags for the same file that file()
            // resolves.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private TestSupport() {
    }
}
