/*
 * Shows a one-line text input in the app's popup style, with the title and starting text filled
 * in. When OK is pressed, the popup closes first. Then the entered text is sent to the callback
 * through a Handler, so the callback runs as a separate message rather than inside the click.
 */
package app.db;

import dialogs.ItemMenuPopup;
import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

/** A titled one-line text input; OK closes it and sends the text to the callback in msg.obj. */
public abstract class InputPopup {

    public static void show(Activity activity, View anchor, String title, String text,
                            final Handler.Callback call) {
        ItemMenuPopup popup = new ItemMenuPopup();
        popup.create(activity, R.layout.ui_input_popup);
        popup.setTitle(title);
        // The window and the text field are captured as final, so the click listener can close the
        // popup and read the entered text.
        final PopupWindow popupWindow = popup.getPopupWindow();
        final EditText input = popup.getContentView().findViewById(R.id.ui_input_text);
        input.setText(text);
        popup.getContentView().findViewById(R.id.ui_input_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Message msg = new Message();
                msg.obj = input.getText().toString();
                // new Handler(call) uses the looper of the clicking thread, the UI thread. The
                // callback therefore runs after onClick has returned and the popup is already
                // dismissed.
                new Handler(call).sendMessage(msg);
            }
        });
        // The popup opens against the anchor view and takes its style from ThemeUtils.
        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
