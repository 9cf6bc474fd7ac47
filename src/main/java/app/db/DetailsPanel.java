/*
 * Fills a TextView with the names of the customers linked to an appointment. The row's key_userid
 * id list is parsed, and each id is looked up as a customer. Ids with no customer row are skipped.
 * The text is built on the calling thread, and the view is changed later from a Runnable posted to
 * the handler. Only the last posted Runnable is kept, so each new update cancels the previous one
 * before posting its own.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the customers assigned to an appointment row in a TextView: one name per line
 * (onePerLine) or comma-joined; the view is hidden when there are none. update reloads it,
 * hide takes it away.
 */
public class DetailsPanel {

    /**
     * The view, handler and runnable come from the last update call; hide uses them to cancel and
     * hide.
     */
    private TextView view;
    private Handler handler;
    private Runnable pending;

    public DetailsPanel(Activity activity, AppDatabaseHelper db, Handler handler, Handler.Callback onShown,
                        TextView view, long appointmentId, boolean onePerLine) {
        update(activity, db, handler, onShown, view, appointmentId, onePerLine);
    }

    public void update(Activity activity, AppDatabaseHelper db, Handler handler, final Handler.Callback onShown,
                       final TextView view, long appointmentId, boolean onePerLine) {
        // Cancels a text from an earlier update that has not been shown yet, so an older result
        // cannot arrive after this one.
        hide();
        this.view = view;
        this.handler = handler;

        ContentValues appointment = IdListParser.loadAppointment(appointmentId, activity, db);

        String text = "";
        // A missing appointment row passes null, which gives an empty id list; the view then ends
        // up hidden.
        ArrayList<Long> customerIds = IdListParser.parseIds(appointment == null ? null
                : appointment.getAsString(activity.getString(R.string.key_userid)));
        for (Long customerId : customerIds) {
            ContentValues customer = AppointmentQueries.getCustomer(customerId, activity, db);
            if (customer == null)
                continue;
            // trim() removes the joining space when the first or last name is empty.
            String name = (customer.getAsString(activity.getString(R.string.key_firstname)) + " "
                    + customer.getAsString(activity.getString(R.string.key_lastname))).trim();
            // The separator goes in only between names, never before the first one.
            if (!text.isEmpty())
                text += onePerLine ? "\n" : ", ";
            text += name;
        }

        final String shown = text;
        pending = new Runnable() {
            @Override
            public void run() {
                view.setText(shown);
                // An empty text hides the view completely (GONE) instead of leaving an empty line.
                view.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
                if (onShown != null)
                    onShown.handleMessage(Message.obtain());
            }
        };
        handler.post(pending);
    }

    /**
     * Safe to call before any update has run, because every field is null-checked. It takes effect
     * at once, while a later update shows the view again only once its posted task runs.
     */
    public void hide() {
        if (handler != null && pending != null)
            handler.removeCallbacks(pending);
        pending = null;
        if (view != null)
            view.setVisibility(View.GONE);
    }
}
