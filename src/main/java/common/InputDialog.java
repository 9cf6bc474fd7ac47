/*
 * Shows a dialog with a title and one text field prefilled with a default, and reports the result
 * through a Handler callback; OK and cancel share one listener.
 */
package common;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for one line of text. The callback gets the clicked button's id in arg1 (IdRes.okButton or
 * IdRes.cancelButton) and the entered text in obj.
 */
public final class InputDialog {

    private InputDialog() {
    }

    public static void show(Activity activity, String title, String defaultText, final Handler.Callback callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cl_input_dialog);
        ((TextView) dialog.findViewById(R.id.cl_input_title)).setText(title);
        final EditText input = dialog.findViewById(R.id.cl_input_text);
        input.setText(defaultText);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                // The raw view id is passed, so the callback tells OK from cancel by comparing
                // arg1 with IdRes.okButton.
                msg.arg1 = v.getId();
                // The text is sent on cancel as well, so the callback must check arg1 before using
                // it.
                msg.obj = input.getText().toString();
                dialog.dismiss();
                // The message is posted rather than called directly, so the callback runs after
                // this click handler returns.
                new Handler(callback).sendMessage(msg);
            }
        };
        dialog.findViewById(IdRes.okButton).setOnClickListener(listener);
        dialog.findViewById(IdRes.cancelButton).setOnClickListener(listener);
        dialog.show();
    }
}
