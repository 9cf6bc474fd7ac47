/*
 * Thin wrapper that hands every argument except gravity to MenuPopups.showMenuPopup, so callers
 * can keep passing a gravity while the popup is placed by the anchor.
 */
package tasklist;

import app.db.MenuPopups;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

/**
 * Shows a small menu popup whose listed controls report their view id in msg.arg1 to the
 * callback. The popup itself is MenuPopups.showMenuPopup's; it places the popup by the anchor, so
 * the gravity is not used.
 */
public abstract class ActionMenuBinder {

    public static void show(Activity activity, Handler.Callback callback, int layoutId, int[] controlIds,
                            String header, int gravity, View anchor) {
        // The popup may also be given a null anchor if the caller's view cannot be found.
        MenuPopups.showMenuPopup(activity, callback, layoutId, controlIds, header, anchor);
    }
}
