/*
 * Opens the main menu popup over the menu button and wraps the caller's callback. Every entry
 * except the month view is passed through unchanged, while the month entry is handled here by
 * starting MonthViewActivity for a result.
 */
package gmin.app.reservations.hr2.free;

import app.db.MenuPopups;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.activity.ComponentActivity;

import java.util.Calendar;

/**
 * The main screen's menu. Each entry reports its id in msg.arg1 to the screen's callback; the
 * month entry opens MonthViewActivity at the grid's selected date, whose picked day comes back to
 * the screen under request code cnfg_m_nfgx.
 */
public class MenuLoader {

    public void load(final ComponentActivity activity, final Handler.Callback callback) {
        int[] entries = {R.id.menu_customer_grid, R.id.menu_mssg_grid, R.id.menu_white_space_grid, R.id.menu_zoom_grid,
                R.id.menu_reports_grid, R.id.menu_rsv_grid, R.id.menu_config_grid, R.id.menu_todo_tasks,
                R.id.main_menu_month};
        MenuPopups.showMenuPopup(activity, new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // For every other entry, the caller's callback return value is passed back.
                if (msg.arg1 != R.id.main_menu_month)
                    return callback.handleMessage(msg);
                Calendar date = ScheduleUtils.getSelectedDate(activity);
                Intent intent = new Intent(activity, MonthViewActivity.class);
                intent.putExtra("y", date.get(Calendar.YEAR));
                // The month is Calendar's own 0-based value, sent unchanged along with the year
                // and the day of month.
                intent.putExtra("m", date.get(Calendar.MONTH));
                intent.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
                activity.startActivityForResult(intent, activity.getResources().getInteger(R.integer.cnfg_m_nfgx));
                return true;
            }
        }, R.layout.main_menu, entries, activity.getString(R.string.main_menu), activity.findViewById(R.id.show_menu_button));
    }
}
