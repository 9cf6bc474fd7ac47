/*
 * Wraps an Android PopupWindow whose content is a vertical frame: a hidden title TextView followed
 * by the caller's inflated layout. create() must run before every other method, since it is the
 * only place that sets all three fields. show() then colours the background and the title for the
 * theme and places the window. Each call to create() builds a new frame and window and replaces
 * the earlier ones.
 */
package dialogs;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A popup built from a layout, with a title line above it. create() inflates the layout,
 * getContentView() gives the view to look the layout's views up in, show() opens it at the anchor.
 * The style passed to show() is the theme index (ThemeUtils.getPopupStyle): below 4 the popup is
 * light, otherwise dark. Several callers name the same members differently; those names are
 * one-line aliases.
 */
public class ItemMenuPopup {

    private LinearLayout frame;
    private TextView title;
    private PopupWindow popupWindow;

    public void create(Context context, int layoutId) {
        frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        int gap = context.getResources().getDimensionPixelSize(R.dimen.ui_gap);
        frame.setPadding(gap, gap, gap, gap);
        title = new TextView(context);
        title.setPadding(0, 0, 0, gap);
        title.setVisibility(View.GONE);
        frame.addView(title);
        // With attachToRoot true, the layout's views become children of the frame, placed after
        // the title, and can be found through getContentView().
        LayoutInflater.from(context).inflate(layoutId, frame, true);
        // The last argument makes the window focusable, so it takes input while it is open.
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The window is told about touches outside it, so a tap elsewhere can close it.
        popupWindow.setOutsideTouchable(true);
    }

    public void inflate(Context context, int layoutId) { create(context, layoutId); }

    public View getContentView() {
        return frame;
    }

    public View getView() { return getContentView(); }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public PopupWindow getPopup() { return getPopupWindow(); }

    /** Title line above the layout; hidden while empty. */
    public void setTitle(String text) {
        title.setText(text);
        title.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setHeader(String text) { setTitle(text); }

    /** Opens the popup below the anchor, or in the middle of the screen without one. */
    public void show(Activity activity, View anchor, int style) {
        // Example: style 2 gives the light background and a black title, and style 5 gives the
        // dark background and a white title. The colours are set on every call, so one popup can
        // change theme between showings.
        boolean light = style < 4;
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity,
                light ? R.color.ui_popup_light : R.color.ui_popup_dark)));
        title.setTextColor(light ? Color.BLACK : Color.WHITE);
        if (anchor != null) {
            popupWindow.showAsDropDown(anchor);
        } else {
            // Without an anchor, the decor view only supplies the window to attach to;
            // Gravity.CENTER with offsets 0,0 puts the popup in the middle.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    public void showAt(Activity activity, View anchor, int style) { show(activity, anchor, style); }
}
