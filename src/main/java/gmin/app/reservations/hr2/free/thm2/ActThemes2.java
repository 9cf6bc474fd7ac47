/*
 * Applies the current theme, sets the layout and toolbar, and places a ThemeListFragment in its
 * container the first time the screen is created.
 */
package gmin.app.reservations.hr2.free.thm2;

import app.db.ThemeUtils;

import themelist.ThemeListFragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import gmin.app.reservations.hr2.free.R;

public class ActThemes2 extends FragmentActivity {

@Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.act_select_theme);

        ThemeUtils.setupToolbar(this, R.id.toolbar);

        // After recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null){
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.lst_thms_fragement_container, ThemeListFragment.class,null)
                    .commit();
        }
    }
}
