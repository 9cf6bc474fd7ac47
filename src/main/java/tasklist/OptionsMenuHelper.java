/*
 * Opens the to-do header menu from popup_tdl_options through ActionMenuBinder, anchored on the
 * header's menu button. Only the five listed control ids report back to the callback.
 */
package tasklist;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import gmin.app.reservations.hr2.free.R;

/**
 * The to-do list's header menu: export to calendar, timeline, and the display, period and filter
 * submenus. The chosen entry's view id goes to the callback in msg.arg1.
 */
public class OptionsMenuHelper {

    public void show(Activity activity, Handler.Callback callback) {
        // Only the ids in this array are wired to the callback. A control added to the layout must
        // be listed here too.
        ActionMenuBinder.show(activity, callback, R.layout.popup_tdl_options,
                new int[]{R.id.addEventToCal, R.id.dispInSYSCal, R.id.displayMenuButton, R.id.typePeriod, R.id.typeFilter},
                activity.getString(R.string.tdl_title), Gravity.CENTER, activity.findViewById(R.id.headerMenuBut));
    }
}
