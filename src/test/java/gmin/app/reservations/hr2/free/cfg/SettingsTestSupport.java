package gmin.app.reservations.hr2.free.cfg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.db.AppDatabaseHelper;
import gmin.app.reservations.hr2.free.R;

/** Shared steps of the settings-screen tests. */
class SettingsTestSupport {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the popup shown last. */
    static View popupView(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The view showing text in the popup shown last, or null. */
    static View popupText(String text) {
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The intent the activity started last for a result, checked to have that request code. */
    static Intent startedFor(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next.requestCode != requestCode) throw new AssertionError("request " + next.requestCode);
        return next.intent;
    }

    /** Runs the screen started with intent and hands its result back to the caller. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void returnResult(Activity caller, Intent started, Activity screen) {
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static String setting(int key) {
        return app.db.SettingsManager.getSettingValue(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(key));
    }

    static long addServant(String first, String last, int color) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put(c.getString(R.string.key_servant_firstname), first);
        v.put(c.getString(R.string.key_servant_lastname), last);
        v.put(c.getString(R.string.key_color), color);
        AppDatabaseHelper db = new AppDatabaseHelper(c);
        long id = db.getWritableDatabase().insert(c.getString(R.string.tbl_groups), null, v);
        db.close();
        return id;
    }

    /** A folder of this machine served as one document tree (the system's documents provider). */
    static class FolderDocuments extends ContentProvider {
        static final String AUTHORITY = "test.documents";
        static File root;

        static Uri register(File folder) {
            root = folder;
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            Robolectric.buildContentProvider(FolderDocuments.class).create(info);
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        }

        private File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return id.equals("root") ? root : new File(root, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED});
            File[] files = uri.getPath().endsWith("/children") ? root.listFiles() : new File[]{file(uri)};
            for (File f : files) {
                c.addRow(new Object[]{f.equals(root) ? "root" : f.getName(), f.getName(),
                        f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
                        Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE, f.length(), f.lastModified()});
            }
            return c;
        }

        /** DocumentsContract.createDocument's call: a new empty file in the folder. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                new File(root, name).createNewFile();
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree((Uri) extras.getParcelable("uri"), name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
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
            new File(root, DocumentsContract.getDocumentId(uri)).delete();
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
