/*
 * Shows seven theme previews as swipeable pages under tabs and returns the user's pick to the
 * caller. onCreate applies the current theme, fills the pager through setupPager and links the
 * tabs to it. The OK button then compares the selected tab with the index ThemeUtils has stored,
 * reports the result in the "idx" extra and stores the new index before finishing. A tab's
 * position is also its theme index, because page i holds ThemePreviewFragment(i).
 */
package gmin.app.reservations.hr2.free.thm;

import app.db.ThemeUtils;

import themepreview.ThemePreviewFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;

public class ActThemes extends FragmentActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Lets the anonymous click listener pass the activity to ThemeUtils, since "this" inside the
     * listener is the listener itself.
     */
    FragmentActivity activity = this;



    /**
     * Pages are added in order 0 to 6 with titles thm_1 to thm_7, so adapter position, tab
     * position and preview index all match; all pages must be added before setAdapter, because
     * addFragment does not notify the pager.
     */
    private void setupPager (ViewPager pager){
        ThemePagerAdapter adapter = new ThemePagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ThemePreviewFragment(0),getString(R.string.thm_1));
        adapter.addFragment(new ThemePreviewFragment(1),getString(R.string.thm_2));
        adapter.addFragment(new ThemePreviewFragment(2),getString(R.string.thm_3));
        adapter.addFragment(new ThemePreviewFragment(3),getString(R.string.thm_4));
        adapter.addFragment(new ThemePreviewFragment(4),getString(R.string.thm_5));
        adapter.addFragment(new ThemePreviewFragment(5),getString(R.string.thm_6));
        adapter.addFragment(new ThemePreviewFragment(6),getString(R.string.thm_7));
        pager.setAdapter(adapter);
    }


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);

        ThemeUtils.applyTheme(this);
        setContentView(R.layout.act_pick_theme);
        ThemeUtils.setupToolbar(this, R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        setupPager(viewPager);

        // Called after setAdapter so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);



        findViewById(R.id.main_btm_opts_btn_ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no tab strip there is no selection to report, so the caller gets a
                        // cancel.
                        if(tabLayout==null){
                            setResult(RESULT_CANCELED);
                        }else{
                            int savedIdx = ThemeUtils.getSavedIndex(activity);
                            Intent it = new Intent();
                            it.putExtra("idx",tabLayout.getSelectedTabPosition());
                            // The extra put just above is overwritten here: for example, with
                            // saved index 2, picking tab 4 returns 4, while picking tab 2 again
                            // returns -1, meaning nothing changed.
                            if(savedIdx != tabLayout.getSelectedTabPosition()){
                                it.putExtra("idx",tabLayout.getSelectedTabPosition());
                            }else{
                                it.putExtra("idx",-1);
                            }
                            setResult(RESULT_OK,it);

                            // The new index is saved only after the comparison, so the comparison
                            // sees the previously stored value.
                            ThemeUtils.saveIndex(activity,tabLayout.getSelectedTabPosition());
                        }
                        finish();

                    }
                });


    }
    /**
     * Holds fragments and titles in two parallel lists, so position i maps to the i-th added
     * fragment and the i-th title.
     */
    private class ThemePagerAdapter extends FragmentPagerAdapter{
        private final ArrayList fragments = new ArrayList();
        private final ArrayList titles = new ArrayList();

        public ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount(){return fragments.size();}
@Override
        public CharSequence getPageTitle(int position){
            return (CharSequence) titles.get(position);
}
@Override
        public Fragment getItem(int position){
            return (Fragment) fragments.get(position);
}
        public void addFragment(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
}
    }
}
