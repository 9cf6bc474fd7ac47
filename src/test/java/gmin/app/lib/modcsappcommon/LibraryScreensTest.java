/*
 * Drives the library's folder/file chooser and photo viewer through Robolectric: real folders and
 * files are made on the emulated storage, the chooser is opened at them, rows are clicked or
 * long-pressed, and the result intent, shown path and dialogs are checked. The viewer test writes
 * a small PNG and waits for its loading view to go away.
 */
package gmin.app.lib.modcsappcommon;

import static gmin.app.reservations.hr2.free.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import common.IdRes;

import gmin.app.reservations.hr2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The folder/file chooser and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The listed row (its path is its content description) whose label is the given text. */
    private static View row(Activity fm, String label) {
        // Only ViewGroup rows are compared, by the text of their second child; the first match
        // wins, and the result is null when none matches.
        ViewGroup list = fm.findViewById(IdRes.listContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof ViewGroup && label.equals(((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private Intent chooser(File start) {
        // The start folder goes under the "bkp" extra, the same key the chosen path returns under.
        return new Intent(ctx, FileManagerActivityCL.class).putExtra("addpn", "bkp")
                .putExtra("adfdn", "Reservations").putExtra("bkp", start.getPath());
    }

    @Test
    public void fileManagerListsEntersCreatesAndReturnsTheChosenFolderOrFile() throws Exception {
        File base = new File(Environment.getExternalStorageDirectory(), "docs");
        assertTrue(new File(base, "a").mkdirs() && new File(base, "b").mkdirs());
        assertTrue(new File(base, "x.bak").createNewFile() && new File(base, "y.txt").createNewFile());

        FileManagerActivityCL fm = open(FileManagerActivityCL.class, chooser(base));
        // Both folders and both files are listed, plus the parent row ".." and the app-folder
        // shortcut.
        for (String label : new String[] {"a", "b", "x.bak", "y.txt", "..", ctx.getString(R.string.cl_app_folder)}) {
            assertNotNull(label, row(fm, label));
        }
        row(fm, "a").performClick();
        // The path view's content description holds the current folder, so a folder click moves
        // into it.
        assertEquals(new File(base, "a").getPath(), fm.findViewById(IdRes.pathText).getContentDescription());

        fm.findViewById(IdRes.addFolderButton).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.cl_input_text)).setText("new");
        input.findViewById(IdRes.okButton).performClick();
        // Idling runs the work posted after OK, so the new folder and its row exist before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(base, "a/new").isDirectory());
        assertNotNull(row(fm, "new"));

        // OK in browse mode returns the current folder, here "a", with RESULT_OK.
        fm.findViewById(IdRes.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        assertEquals(new File(base, "a").getPath(), shadowOf(fm).getResultIntent().getStringExtra("bkp"));

        // Select mode with a ".bak" filter hides other files, and one click on a matching file
        // returns it at once.
        fm = open(FileManagerActivityCL.class, chooser(base).putExtra("md", FileManagerActivityCL.selectMode).putExtra("sf", ".bak"));
        assertEquals(null, row(fm, "y.txt"));
        row(fm, "x.bak").performClick();
        assertEquals(new File(base, "x.bak").getPath(), shadowOf(fm).getResultIntent().getStringExtra("bkp"));
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private static void longPress(View v) {
        long down = SystemClock.uptimeMillis();
        // Down, then a one-second idle that passes the long-press timeout, then up with the
        // original down time so the views see one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressOnAMatchingFileOpensItsActionsWithoutReturningIt() throws Exception {
        File base = new File(Environment.getExternalStorageDirectory(), "docs");
        assertTrue(base.mkdirs() && new File(base, "x.bak").createNewFile());
        FileManagerActivityCL fm = open(FileManagerActivityCL.class, chooser(base).putExtra("md", FileManagerActivityCL.selectMode).putExtra("sf", ".bak"));
        longPress(row(fm, "x.bak"));
        // A long press shows the file's action dialog, and the activity keeps running, so nothing
        // was returned.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(fm.isFinishing());
    }

    @Test
    public void walkingUpFromOutsideExternalStorageStopsAtTheRoot() {
        // Starting in the cache folder, outside external storage, ".." is clicked while present;
        // the loop ends only when the root offers no parent row.
        FileManagerActivityCL fm = open(FileManagerActivityCL.class, chooser(ctx.getCacheDir()));
        for (View up; (up = row(fm, "..")) != null; ) {
            up.performClick();
        }
        assertEquals("/", fm.findViewById(IdRes.pathText).getContentDescription());
    }

    @Test
    public void photoViewerShowsTheImageFileWithItsName() throws Exception {
        File image = new File(ctx.getCacheDir(), "visit.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40×30 ARGB bitmap saved as PNG gives the viewer a real image to decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoView2ActCL pv = open(PhotoView2ActCL.class,
                new Intent(ctx, PhotoView2ActCL.class).putExtra("ifp", image.getAbsolutePath()));
        assertEquals("visit.png", ((TextView) pv.findViewById(IdRes.titleText)).getText().toString());

        View loading = pv.findViewById(IdRes.loadingView);
        // Polls for up to 10 s of uptime: sleeping lets work on other threads progress, and idling
        // the main looper delivers whatever they posted, which is what hides the loading view.
        for (long end = SystemClock.uptimeMillis() + 10000; loading.getVisibility() == View.VISIBLE && SystemClock.uptimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertFalse(loading.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) pv.findViewById(IdRes.imageView)).getDrawable());
    }
}
