/*
 * Opens each theme picker, picks a theme and checks the choice in three places: the RESULT_OK
 * finish, the "idx" extra and ThemeUtils.getSavedIndex. ActThemes2 lists one clickable row per
 * theme. ActThemes shows the same seven themes as tabs over a ViewPager and takes the current page
 * when OK is pressed. Both write the same saved index, so the second half of the test overwrites 4
 * with 2.
 */
package gmin.app.reservations.hr2.free.thm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.db.ThemeUtils;

import com.google.android.material.tabs.TabLayout;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.thm2.ActThemes2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theme list saves the chosen theme and returns idx; the tabbed picker too. */
@RunWith(RobolectricTestRunner.class)
public class ThemePickersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void themeListAndTabsSaveTheChosenThemeAndReturnIdx() {
        ActThemes2 list = Robolectric.buildActivity(ActThemes2.class).setup().get();
        ViewGroup rows = list.findViewById(R.id.theme_list_container);
        assertEquals(7, rows.getChildCount());
        // The fifth row, labelled thm_5, reports idx 4, so indexes are zero-based.
        assertEquals(ctx.getString(R.string.thm_5), ((TextView) rows.getChildAt(4)).getText().toString());
        rows.getChildAt(4).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Using -2 as the default makes a missing extra fail instead of matching a real index.
        assertEquals(4, shadowOf(list).getResultIntent().getIntExtra("idx", -2));
        assertEquals(4, ThemeUtils.getSavedIndex(ctx));

        ActThemes tabs = Robolectric.buildActivity(ActThemes.class).setup().get();
        TabLayout strip = tabs.findViewById(R.id.tabs);
        assertEquals(7, strip.getTabCount());
        assertEquals(ctx.getString(R.string.thm_3), strip.getTabAt(2).getText().toString());
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // The pager has already built its pages before the current item is set.
        assertTrue(pager.getChildCount() > 0);
        pager.setCurrentItem(2);
        tabs.findViewById(R.id.main_btm_opts_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        assertEquals(2, shadowOf(tabs).getResultIntent().getIntExtra("idx", -2));
        assertEquals(2, ThemeUtils.getSavedIndex(ctx));
    }
}
