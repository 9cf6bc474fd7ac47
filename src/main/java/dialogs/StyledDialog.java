package dialogs;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/** A dialog drawn with the given theme (for example R.style.AppDialogDefaultDarkForeground). */
public class StyledDialog extends AppCompatDialog {

    public StyledDialog(Context context, int theme) {
        super(context, theme);
    }
}
