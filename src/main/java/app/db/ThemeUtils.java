/*
 * Collects theme and view helpers used across screens. The theme index is stored in the
 * package-named shared preferences; it is read by getSavedIndex() and written by saveIndex(), then
 * turned into a style by applyTheme(). Colour and resource lookups resolve attributes against the
 * context's current theme, so they reflect whatever theme was set on that context. The remaining
 * methods are stateless wrappers around text appearance, window insets, the keyboard, dialogs and
 * toasts.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

/**
 * Theme helpers shared by the screens: the saved theme (index 0..6 = R.style.thm_1..thm_7, below 4
 * light), colours and resource ids read from theme attributes, text styles, view fitting, dialogs
 * and short messages. ViewStyler is the same class under another name.
 *
 * Several callers name one job differently; those names are one-line aliases of the method above
 * them.
 */
public class ThemeUtils {

    /** The seven themes, in the theme picker's order. */
    public static final int[] THEMES = {R.style.thm_1, R.style.thm_2, R.style.thm_3, R.style.thm_4,
            R.style.thm_5, R.style.thm_6, R.style.thm_7};

    /**
     * The preferences key for the theme index; changing it would make saved choices unreadable, so
     * every user would fall back to index 0.
     */
    static final String PREF_THEME_INDEX = "thm_idx";

    /**
     * Protected, not private, so that ViewStyler can subclass this class; nothing here needs an
     * instance.
     */
    protected ThemeUtils() {
    }

    // ---- saved theme ----------------------------------------------------------------------

    /** Index of the chosen theme (0..6), 0 until one is saved. */
    public static int getSavedIndex(Context context) {
        // The value is returned as stored, without a range check; only applyTheme() clamps it.
        return prefs(context).getInt(PREF_THEME_INDEX, 0);
    }

    public static int getThemeVersion(Context context) { return getSavedIndex(context); }

    /**
     * The popup helpers receive the raw theme index as their style value.
     */
    public static int getPopupStyle(Context context) { return getSavedIndex(context); }

    public static int getPopupPlacement(Context context) { return getSavedIndex(context); }

    public static void saveIndex(Context context, int index) {
        // commit() writes synchronously, so a getSavedIndex() made right after sees the new value.
        prefs(context).edit().putInt(PREF_THEME_INDEX, index).commit();
    }

    /** Sets the saved theme on the activity; call it before setContentView. */
    public static void applyTheme(Activity activity) {
        int index = getSavedIndex(activity);
        // An out-of-range stored index, such as 9 or -1, falls back to the first theme instead of
        // throwing.
        activity.setTheme(THEMES[index >= 0 && index < THEMES.length ? index : 0]);
    }

    public static void applyWindowTheme(Activity activity) { applyTheme(activity); }

    public static void applyBaseTheme(Activity activity) { applyTheme(activity); }

    public static void init(Activity activity) { applyTheme(activity); }

    private static SharedPreferences prefs(Context context) {
        // The file is named after the package, so every screen sharing a package shares this file
        // and the theme setting.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    // ---- theme attributes -----------------------------------------------------------------

    /** The colour the context's theme gives the attribute. */
    public static int getAttrColor(Context context, int attr) {
        // Passing true for resolveRefs follows attribute references down to the final value.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour given inline in the theme is returned directly; otherwise the attribute is
        // taken to point at a colour resource, which ContextCompat loads. An attribute the theme
        // does not define leaves resourceId at 0, which makes the resource lookup fail.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    public static int getThemeColor(Context context, int attr) { return getAttrColor(context, attr); }

    public static int getColor(Context context, int attr) { return getAttrColor(context, attr); }

    public static int getColorAttr(Context context, int attr) { return getAttrColor(context, attr); }

    public static int resolveColor(Context context, int attr) { return getAttrColor(context, attr); }

    /** The resource id (usually a drawable) the context's theme gives the attribute. */
    public static int getAttrResourceId(Context context, int attr) {
        // Passing true for resolveRefs follows references, so resourceId is the final resource. An
        // attribute missing from the theme gives 0.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static int getThemeResource(Context context, int attr) { return getAttrResourceId(context, attr); }

    public static int getThemeDrawable(Context context, int attr) { return getAttrResourceId(context, attr); }

    public static int getResourceId(Context context, int attr) { return getAttrResourceId(context, attr); }

    public static int getResourceIdAttr(Context context, int attr) { return getAttrResourceId(context, attr); }

    public static int resolveResourceId(Context context, int attr) { return getAttrResourceId(context, attr); }

    public static int getBackgroundRes(Context context, int attr) { return getAttrResourceId(context, attr); }

    // ---- text and button styles -----------------------------------------------------------

    /** Applies a text appearance style (size, typeface, colour) to a text view or button. */
    public static void applyTextAppearance(Context context, TextView view, int style) {
        // TextViewCompat covers API levels where TextView's own setTextAppearance(int) is missing;
        // the context parameter is not used.
        TextViewCompat.setTextAppearance(view, style);
    }

    public static void setTextAppearance(Context context, TextView view, int style) { applyTextAppearance(context, view, style); }

    public static void applyTextStyle(Context context, TextView view, int style) { applyTextAppearance(context, view, style); }

    public static void applyDayStyle(Context context, TextView view, int style) { applyTextAppearance(context, view, style); }

    public static void applyStyle(Context context, TextView view, int style) { applyTextAppearance(context, view, style); }

    public static void applyButtonStyle(Context context, TextView view, int style) { applyTextAppearance(context, view, style); }

    /** Gives a button the theme's button text colour. */
    public static void styleButton(Context context, Button button) {
        // The colour follows the current theme, so buttons styled under different themes get
        // different text colours.
        button.setTextColor(getAttrColor(context, R.attr.ButtonTextColor));
    }

    // ---- views and windows ----------------------------------------------------------------

    /**
     * Fits the view with the given id to the window again (after setContentView or a
     * configuration change): it keeps clear of the system bars and is laid out anew. Does
     * nothing when the layout has no such view.
     */
    public static void adjustView(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            return;
        }
        // Marks the view to respect system bar insets, asks for insets to be dispatched again, and
        // asks for a new layout pass, in that order. Without the new dispatch, insets already
        // applied would not be recalculated.
        view.setFitsSystemWindows(true);
        view.requestApplyInsets();
        view.requestLayout();
    }

    public static void applyStyle(Activity activity, int viewId) { adjustView(activity, viewId); }

    public static void applyWindowTheme(Activity activity, int viewId) { adjustView(activity, viewId); }

    public static void applyBackground(Activity activity, int viewId) { adjustView(activity, viewId); }

    public static void setupToolbar(Activity activity, int viewId) { adjustView(activity, viewId); }

    public static void setupNavigator(Activity activity, int viewId) { adjustView(activity, viewId); }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed for the window that holds the view, so the view must be attached
        // to that window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- dialogs and messages -------------------------------------------------------------

    /** Makes a dialog nine tenths of the screen wide. */
    public static void styleDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // For example, a screen 1080 px wide gives 972 px. The height wraps its content, and
        // getWindow() must not be null, or setLayout throws.
        int width = (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows an information dialog with an OK button. With text null, title is the message. OK
     * sends onOk a message whose arg1 is DialogInterface.BUTTON_POSITIVE.
     */
    public static void showInfoDialog(Activity activity, String title, String text, final Handler.Callback onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With no text, the title string becomes the body and the dialog shows no title bar.
        if (text == null) {
            builder.setMessage(title);
        } else {
            builder.setTitle(title).setMessage(text);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the positive button constant, so arg1 is always
                // DialogInterface.BUTTON_POSITIVE. The message is posted, not handled at once.
                Message msg = new Message();
                msg.arg1 = which;
                new Handler(onOk).sendMessage(msg);
            }
        });
        // Dismissing without OK, for example with the back key, sends onOk nothing.
        builder.show();
    }

    /** A short message at the bottom of the screen. */
    public static void showMessage(Context context, String text) {
        // Despite the word "short" in the comment above, LENGTH_LONG is used.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String text) { showMessage(context, text); }
}
