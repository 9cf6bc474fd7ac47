/*
 * Shows a centered dialog with an exec button, a cancel button and an optional check box, and
 * reports the user's choice through a Handler callback. showConfirmDialog wires both buttons to
 * sendCheckedResult. That method puts the clicked button's view id in arg1 and the check box state
 * (1 checked, 0 not) in arg2, sends the message to a new Handler wrapping the caller's callback,
 * then dismisses the dialog. The callback only receives the view id, so the caller tells ok from
 * cancel by comparing arg1 with the two button ids.
 */
package app.db;

import androidx.appcompat.app.AppCompatDialog;
import gmin.app.reservations.hr2.free.R;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

public abstract class ConfirmDialogs {

    /*
     * generic Dialog with a check box and two buttons (cancel / ok) and simple message
     */

    public static boolean sendCheckedResult(View view, Dialog ad, Handler.Callback call) {

        Handler caller = new Handler(call);
        Message msg = new Message();

        int checkedResult = 0;

        // The box is read even when showConfirmDialog hid it with GONE, so arg2 then reflects
        // whatever checked state the layout gives it.
        if (((CheckBox) ad.findViewById(R.id.rm_popup_reset_dialog_checkbox)).isChecked()) {

            checkedResult = 1;
        }

        // send the id of the clicked button and the check box state

        msg.arg1 = view.getId();
        msg.arg2 = checkedResult;

        // new Handler(callback) binds to the calling thread's Looper, so the callback runs later
        // on that thread, after dismiss below has already run.
        caller.sendMessage(msg);
        ad.dismiss();

        return true;
    }

    public static void showConfirmDialog(final View view, String Header, String msg, final Handler.Callback call, boolean showCheckBox) {

        final Dialog dialog = new AppCompatDialog(view.getContext(),

                R.style.AppDialogDefaultDarkForeground);

        dialog.setContentView(R.layout.rm_popup_reset_dialog);
        dialog.setTitle(Header);
        ThemeUtils.styleDialog(dialog);

        dialog.setCancelable(true);

        // fix dialog position to center
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        // A null or empty msg leaves the layout's own text in place.
        if (msg != null && !msg.isEmpty()) {

            TextView info = dialog.findViewById(R.id.ap_dialog_default_text);
            info.setText(msg);
        }

        dialog.findViewById(R.id.mi_popup_exec_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sendCheckedResult(v, dialog, call)) {
                            return;
                        }
                    }
                });

        dialog.findViewById(R.id.ap_dialog_default_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sendCheckedResult(v, dialog, call)) {

                    return;
                }
            }
        });

        if (showCheckBox) {

            dialog.findViewById(R.id.rm_popup_check).setVisibility(View.VISIBLE);

        } else {

            dialog.findViewById(R.id.rm_popup_check).setVisibility(View.GONE);
        }

        dialog.show();
    }
}
