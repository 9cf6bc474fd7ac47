/*
 * Fragment that lists the seven theme names as tappable rows in fragment_theme_list. A tap calls
 * choose, which sets the host activity's result, saves the theme index through ThemeUtils and
 * finishes the activity. The caller tells a change apart by "idx": a real index, or -1 when the
 * tapped theme was already the saved one.
 */
package themelist;

import app.db.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gmin.app.reservations.hr2.free.R;

/**
 * Lists the 7 themes. A tapped theme is saved with ThemeUtils.saveIndex and the activity finishes
 * with RESULT_OK and "idx" = the chosen index, or -1 when it is the theme already saved (the
 * contract of ActThemes, read by AppConfigActivity).
 */
public class ThemeListFragment extends Fragment {

    /**
     * The row position is the saved theme index, so this order must match ThemeUtils' theme order.
     */
    private static final int[] THEME_NAMES = {
            R.string.thm_1, R.string.thm_2, R.string.thm_3, R.string.thm_4,
            R.string.thm_5, R.string.thm_6, R.string.thm_7
    };

    public ThemeListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_theme_list, container, false);
        LinearLayout list = root.findViewById(R.id.theme_list_container);
        for (int i = 0; i < THEME_NAMES.length; i++) {
            TextView row = (TextView) inflater.inflate(R.layout.theme_list_item, list, false);
            row.setText(THEME_NAMES[i]);
            // The listener needs a final copy of the loop counter.
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(index);
                }
            });
            list.addView(row);
        }
        return root;
    }

    private void choose(int index) {
        FragmentActivity activity = requireActivity();
        Intent it = new Intent();
        // The saved index is read before saveIndex. Reversing the order would make every choice
        // equal the saved one and always report -1. For example, with theme 2 saved, tapping 2
        // returns -1 and tapping 4 returns 4.
        it.putExtra("idx", index == ThemeUtils.getSavedIndex(activity) ? -1 : index);
        activity.setResult(Activity.RESULT_OK, it);
        ThemeUtils.saveIndex(activity, index);
        activity.finish();
    }
}
