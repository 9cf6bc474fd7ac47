/*
 * Opens the person picker for an appointment and reports through a callback. The appointment row
 * is loaded by id, and its stored customer id list is passed as "idss" so those people come up
 * checked. Then onChanged is queued on the given handler.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SelPersonsAct;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Picks the customers of an appointment: opens the person picker (SelPersonsAct, contact type 0)
 * with the appointment row's customers checked. The picked ids come back to the activity as "iss"
 * under CUSTOMERSELECT_REQUEST_CODE; onChanged runs once the picker is open.
 */
public class CustomerPicker {

    public void pick(Activity activity, View anchor, AppDatabaseHelper db, Handler handler,
                     final Handler.Callback onChanged, long appointmentRowId) {
        // Null when no row has this id; the picker then opens with an empty list and nothing
        // checked.
        ContentValues appointment = IdListParser.loadAppointment(appointmentRowId, activity, db);

        Intent picker = new Intent(activity, SelPersonsAct.class);
        picker.putExtra("ct", 0);
        // Hands over the raw comma-separated id text of the key_userid column, unparsed.
        picker.putExtra("idss", appointment == null ? "" : appointment.getAsString(activity.getString(R.string.key_userid)));
        activity.startActivityForResult(picker, activity.getResources().getInteger(R.integer.CUSTOMERSELECT_REQUEST_CODE));

        // Posting means onChanged runs on the handler's thread only after pick has returned. It
        // gets an empty Message and no result from the picker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onChanged.handleMessage(Message.obtain());
            }
        });
    }
}
