/*
 * Builds a tappable list of servants, one coloured row each, and shows it in a popup under an
 * anchor view. Rows are read from the groups table sorted by first name and then last name,
 * ignoring case. A tap reports the servant's id through a message posted to the caller's callback.
 * show() wraps that callback so the popup closes first, while fillList() can also fill a list that
 * sits outside any popup.
 */
package app.db;

import dialogs.ItemMenuPopup;
import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The servants (groups) list under an anchor, each on its colour; the tapped servant's id comes
 * back to the callback as a Long in msg.obj.
 */
public class ServantSelector {

    /**
     * The popup's layout must contain a LinearLayout with id servant_list; fillList() adds the
     * rows into it.
     */
    public static void show(Activity activity, View anchor, AppDatabaseHelper db, final Handler.Callback callback) {
        ItemMenuPopup popup = new ItemMenuPopup();
        popup.create(activity, R.layout.popup_servant_list);
        popup.setTitle(activity.getString(R.string.appt_servant));
        final PopupWindow popupWindow = popup.getPopupWindow();
        // The wrapped callback dismisses the popup before forwarding the message, so the caller's
        // handler never runs with the list still on screen. Its return value is passed through
        // unchanged.
        fillList(activity, db, popup.getContentView().findViewById(R.id.servant_list), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                popupWindow.dismiss();
                return callback.handleMessage(msg);
            }
        });
        // The saved theme index doubles as the popup style handed to ItemMenuPopup.
        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }

    /** One row per servant in the list, on its colour; a tap hands its id to the callback as a Long in msg.obj. */
    public static void fillList(Activity activity, AppDatabaseHelper db, LinearLayout list, final Handler.Callback callback) {
        // One horizontal padding dimension serves as padding on all four sides and, halved, as the
        // gap below each row. For example, 16 px gives 16 px padding and an 8 px bottom margin.
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.padding_horizontal);
        String first = activity.getString(R.string.key_servant_firstname);
        String last = activity.getString(R.string.key_servant_lastname);
        String color = activity.getString(R.string.key_color);
        // The projection order fixes the column indexes used below: 0 is the id, 1 the first name,
        // 2 the last name and 3 the colour code.
        Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.tbl_groups),
                new String[]{"_id", first, last, color}, null, null, null, null, first + " COLLATE NOCASE, " + last + " COLLATE NOCASE");
        while (cursor.moveToNext()) {
            final long servantId = cursor.getLong(0);
            TextView item = new TextView(activity);
            // Trimming removes the stray space when either name is empty. For example, first "Ann"
            // and last "" give "Ann".
            item.setText((cursor.getString(1) + " " + cursor.getString(2)).trim());
            item.setTextColor(Color.WHITE);
            item.setBackgroundResource(ColorMap.getColor(activity, cursor.getInt(3)));
            item.setPadding(gap, gap, gap, gap);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is captured per row in a final local, so every listener reports its
                    // own servant. Posting through a new Handler delivers the message later, on
                    // this thread's looper, not during the click itself.
                    Message msg = Message.obtain();
                    msg.obj = Long.valueOf(servantId);
                    new Handler(callback).sendMessage(msg);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = gap / 2;
            list.addView(item, params);
        }
        // Every row is added before the cursor closes; an empty table leaves the list empty and no
        // callback is ever sent.
        cursor.close();
    }
}
