package gmin.app.reservations.hr2.free.tdl;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.AppDatabaseHelper;
import gmin.app.reservations.hr2.free.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/** Shared steps of the to-do tests: rows in the database, the screen, its popup menus. */
class TasksTestSupport {

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Calendar daysFromNow(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static ContentValues appointmentAt(Calendar at) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.appointment_year), at.get(Calendar.YEAR));
        v.put(s(R.string.appointment_month), at.get(Calendar.MONTH));
        v.put(s(R.string.appointment_day), at.get(Calendar.DAY_OF_MONTH));
        v.put(s(R.string.appointment_hour), at.get(Calendar.HOUR_OF_DAY));
        v.put(s(R.string.appointment_minute), at.get(Calendar.MINUTE));
        return v;
    }

    static long addAppointment(Calendar at, String name) {
        ContentValues v = appointmentAt(at);
        v.put(s(R.string.appointment_name), name);
        return insert(R.string.tbl_appointments, v);
    }

    static void moveAppointment(long id, Calendar at) {
        AppDatabaseHelper h = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        h.getWritableDatabase().update(s(R.string.tbl_appointments), appointmentAt(at), s(R.string.col_row_id) + " = ?", new String[]{"" + id});
        h.close();
    }

    static long addTask(String title, Calendar at, int completed) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.task_col_title), title);
        v.put(s(R.string.task_col_time), at.getTimeInMillis());
        v.put(s(R.string.task_col_done), completed);
        return insert(R.string.tbl_tasks, v);
    }

    /** {time in minutes, completed} of the task linked to the reservation. */
    static long[] linkedTask(long reservationId) {
        AppDatabaseHelper h = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = h.getReadableDatabase().query(s(R.string.tbl_tasks), new String[]{s(R.string.task_col_time), s(R.string.task_col_done)},
                s(R.string.task_col_rsv_id) + " = ?", new String[]{"" + reservationId}, null, null, null);
        c.moveToFirst();
        long[] r = {c.getLong(0) / 60000, c.getLong(1)};
        c.close();
        h.close();
        return r;
    }

    static long insert(int table, ContentValues v) {
        AppDatabaseHelper h = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        long id = h.getWritableDatabase().insert(s(table), null, v);
        h.close();
        return id;
    }

    static void setView(int taskFilter, int rangeMode, int includeCompleted) {
        RuntimeEnvironment.getApplication().getSharedPreferences("tdp", 0).edit()
                .putInt("vm", taskFilter).putInt("lm", rangeMode).putInt("vc", includeCompleted).commit();
    }

    static ActivityController<ToDoTasksActivity> start() {
        ActivityController<ToDoTasksActivity> c = Robolectric.buildActivity(ToDoTasksActivity.class).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's task rows (after the period row), laid out. */
    static ArrayList<View> rows(ToDoTasksActivity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ArrayList<View> rows = new ArrayList<View>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    static ArrayList<String> titles(ToDoTasksActivity a) {
        ArrayList<String> titles = new ArrayList<String>();
        for (View row : rows(a)) titles.add(((TextView) row.findViewById(R.id.task_title)).getText().toString());
        return titles;
    }

    /** Opens the header menu and clicks the given entries, each in the popup the previous one opened. */
    static void menu(ToDoTasksActivity a, int... ids) {
        a.findViewById(R.id.headerMenuBut).performClick();
        for (int id : ids) {
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
            idle();
        }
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
            c.addRow(new Object[]{documentId, documentId, "root".equals(documentId) ? Document.MIME_TYPE_DIR : "text/calendar",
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
