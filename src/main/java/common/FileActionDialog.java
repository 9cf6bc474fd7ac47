/*
 * Shows a small dialog with a file's path and an editable name, and one listener handles its
 * delete, rename and cancel buttons. Whatever is pressed, the dialog closes first and the outcome
 * is posted as a Message to a Handler that wraps the caller's callback.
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

import java.io.File;

/**
 * Renames or deletes one file or folder of the file manager. The callback gets arg1 = 1 when the
 * file was changed (the list must be shown again), otherwise 0.
 */
public final class FileActionDialog {

    private FileActionDialog() {
    }

    /** A theme index below 4 gives the light dialog, 4 and above the dark one. */
    public static void show(Activity activity, final File file, final Handler.Callback callback, int themeIndex) {
        // An index of 4 or more picks the dark device-default dialog, and anything lower picks the
        // light one.
        final Dialog dialog = new Dialog(activity, themeIndex < 4
                ? android.R.style.Theme_DeviceDefault_Light_Dialog
                : android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cl_file_action_dialog);
        ((TextView) dialog.findViewById(R.id.cl_file_action_path)).setText(file.getPath());
        final EditText name = dialog.findViewById(R.id.cl_file_action_name);
        name.setText(file.getName());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean changed = false;
                if (v.getId() == R.id.cl_file_action_delete) {
                    // a folder goes only when it is empty
                    changed = file.delete();
                } else if (v.getId() == R.id.cl_file_action_rename) {
                    String newName = name.getText().toString().trim();
                    // A name that is blank after trimming, or unchanged, does nothing and reports
                    // 0.
                    if (!newName.isEmpty() && !newName.equals(file.getName())) {
                        // The new file stays in the same parent folder; renameTo returns false on
                        // failure, which reports 0.
                        changed = file.renameTo(new File(file.getParentFile(), newName));
                    }
                }
                dialog.dismiss();
                Message msg = new Message();
                msg.arg1 = changed ? 1 : 0;
                // The Handler is created on the click's thread, so the callback runs on that
                // thread after this click returns, when the dialog is already dismissed.
                new Handler(callback).sendMessage(msg);
            }
        };
        dialog.findViewById(R.id.cl_file_action_delete).setOnClickListener(listener);
        dialog.findViewById(R.id.cl_file_action_rename).setOnClickListener(listener);
        // Cancel matches neither id above, so it only closes the dialog and reports 0.
        dialog.findViewById(IdRes.cancelButton).setOnClickListener(listener);
        dialog.show();
    }
}
