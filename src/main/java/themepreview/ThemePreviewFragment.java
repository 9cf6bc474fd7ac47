/*
 * Fragment that inflates fragment_theme_preview in one theme of ThemeUtils.THEMES, without
 * changing the host activity's theme. The theme index travels in the arguments bundle, so it
 * survives when the system re-creates the fragment through the empty constructor.
 */
package themepreview;

import app.db.ThemeUtils;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import gmin.app.reservations.hr2.free.R;

/** Shows a sample screen drawn in theme number i of the 7 (ThemeUtils.THEMES). */
public class ThemePreviewFragment extends Fragment {

    /**
     * Arguments key for the theme index.
     */
    private static final String ARG_THEME = "thx";

    /** For the fragment manager when it restores the page. */
    public ThemePreviewFragment() {
    }

    /**
     * Kept in the arguments rather than a field, because the framework restores arguments but
     * rebuilds the fragment with the empty constructor.
     */
    public ThemePreviewFragment(int themeIndex) {
        Bundle args = new Bundle();
        args.putInt(ARG_THEME, themeIndex);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments give index 0, the first theme.
        int index = getArguments() == null ? 0 : getArguments().getInt(ARG_THEME, 0);
        // The cloned inflater applies the theme to this layout only, and the surrounding screen
        // keeps its own.
        LayoutInflater themed = inflater.cloneInContext(
                new ContextThemeWrapper(requireContext(), ThemeUtils.THEMES[index]));
        return themed.inflate(R.layout.fragment_theme_preview, container, false);
    }
}
