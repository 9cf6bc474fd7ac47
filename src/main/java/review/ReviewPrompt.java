/*
 * Opens InfoDialogAct, the rating request, on top of the given activity. It returns no result.
 */
package review;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr2.free.InfoDialogAct;

/**
 * The prompt shown on leaving the app: InfoDialogAct's message asking the user to rate it.
 */
public class ReviewPrompt {

    public void show(ComponentActivity activity) {
        activity.startActivity(new Intent(activity, InfoDialogAct.class));
    }
}
