package app.db;

import dialogs.ItemMenuPopup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

public abstract class MenuPopups {

    /**
     * arg1 carries the clicked view's id. The Handler uses the calling thread's Looper. Always
     * returns true.
     */
    public static boolean sendViewId(View view, Handler.Callback call) {

        Handler caller = new Handler(call);
        Message msg = new Message();

        // send the id of the clicked view

        msg.arg1 = view.getId();
        caller.sendMessage(msg);

        return true;
    }

    /*
     *  This popup-dialog can be used to show a list of options.
     *
     *  Each of the given controls in the layout dismisses the popup
     *  and reports its id when clicked.
     */

    public static void showMenuPopup(final Activity activity,
                                     final Handler.Callback call,
                                     int layout_id,
                                     final int[] controls,
                                     String header,
                                     View anchor

    ) {

        ItemMenuPopup popup = new ItemMenuPopup();

        popup.create(activity, layout_id);
        final View dialogView = popup.getContentView();
        final PopupWindow popupWindow = popup.getPopupWindow();


        popup.setHeader(header);

        // Every id in controls must exist in the layout, otherwise findViewById returns null here.
        for (int x:controls) {

            dialogView.findViewById(x).setOnClickListener((new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // Dismissed before reporting, so the callback runs with the popup already
                    // closed.
                    popupWindow.dismiss();
                    sendViewId(v, call);
                }
            }));
        }

        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));

    }
}
