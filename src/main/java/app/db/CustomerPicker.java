package app.db;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SelPersonsAct;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
        String customerIds = "";
        Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.appointments_table_name),
                new String[]{activity.getString(R.string.key_userid)}, "_id = ?", new String[]{appointmentRowId + ""},
                null, null, null);
        if (cursor.moveToFirst() && cursor.getString(0) != null)
            customerIds = cursor.getString(0);
        cursor.close();

        Intent picker = new Intent(activity, SelPersonsAct.class);
        picker.putExtra("ct", 0);
        picker.putExtra("idss", customerIds);
        activity.startActivityForResult(picker, activity.getResources().getInteger(R.integer.CUSTOMERSELECT_REQUEST_CODE));

        handler.post(new Runnable() {
            @Override
            public void run() {
                onChanged.handleMessage(Message.obtain());
            }
        });
    }
}
