/*
 * Shows a cancelable, themed dialog prefilled with a title and text, and returns the edited text
 * to the caller's Handler.Callback. Only the send button produces a message; cancel or back close
 * the dialog without one.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog with a title and an editable text. Its send button reports arg1 = R.id.sms_send_button
 * and obj = the edited text through the callback; cancel closes it and reports nothing.
 */
public abstract class AlertDialogHelper {

    public static void showAlert(Context context, String title, String text, final Handler.Callback call) {
        final Dialog dialog = new AppCompatDialog(context, R.style.AppDialogDefaultDarkForeground);
        dialog.setContentView(R.layout.alert_text_dialog);
        ThemeUtils.styleDialog(dialog);
        dialog.setCancelable(true);

        ((TextView) dialog.findViewById(R.id.alert_dialog_title)).setText(title);
        final EditText editText = dialog.findViewById(R.id.alert_dialog_text);
        editText.setText(text);

        dialog.findViewById(R.id.sms_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read into the message before the dialog is dismissed.
                Message msg = new Message();
                msg.arg1 = v.getId();
                msg.obj = editText.getText().toString();
                dialog.dismiss();
                // The Handler binds to the looper of the thread running this click handler, so the
                // callback runs on the UI thread after the click handler returns.
                new Handler(call).sendMessage(msg);
            }
        });
        dialog.findViewById(R.id.alert_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
