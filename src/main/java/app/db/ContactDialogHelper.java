/*
 * Shows a menu popup for one customer and turns each tap into a message for the caller. show
 * builds the header from the name and, when present, the mobile number, picks the layout and the
 * clickable ids by callsAllowed, and wraps the caller's callback so that it also learns which
 * customer was meant.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * The popup of actions on one customer of an appointment: call, SMS and e-mail with the
 * thank-you template, timeline, contact details, edit, remove. The callback gets the tapped id in
 * arg1 and the customer's id (Long) in obj. Without calls allowed the call and SMS rows are left out.
 */
public class ContactDialogHelper {

    /**
     * These are the ids MenuPopups makes clickable in the full layout; NO_CALL_ACTIONS drops the
     * phone ids and the customer e-mail ids.
     */
    private static final int[] ALL_ACTIONS = {R.id.buttonTelephone, R.id.llRowPhone, R.id.imageBtnRemoveUser,
            R.id.llRowRemoveUser, R.id.imageBtnEmail, R.id.llRowEmail, R.id.imageBtnEmailCust, R.id.llRowEmailCust,
            R.id.imageBtnTimeline, R.id.imageBtnContactDetails, R.id.llRowContactDetails,
            R.id.imageBtnEditContactDetails, R.id.llRowEditContactDetails};

    private static final int[] NO_CALL_ACTIONS = {R.id.imageBtnRemoveUser, R.id.llRowRemoveUser, R.id.imageBtnEmail,
            R.id.llRowEmail, R.id.imageBtnTimeline, R.id.imageBtnContactDetails, R.id.llRowContactDetails,
            R.id.imageBtnEditContactDetails, R.id.llRowEditContactDetails};

    public static void show(Activity activity, AppDatabaseHelper db, String fullName, String mobile,
                            final long customerId, boolean callsAllowed, final Handler.Callback callback, View anchor) {
        String header = fullName;
        // A blank number adds no second header line.
        if (mobile != null && !mobile.trim().isEmpty())
            header += "\n" + mobile.trim();
        MenuPopups.showMenuPopup(activity, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message tapped) {
                        // A new message is sent instead of the tapped one, carrying the tapped
                        // arg1 and the customer id in obj.
                        Message msg = Message.obtain();
                        msg.arg1 = tapped.arg1;
                        msg.obj = Long.valueOf(customerId);
                        return callback.handleMessage(msg);
                    }
                },
                callsAllowed ? R.layout.popup_contact_actions : R.layout.popup_contact_actions_nocalls,
                callsAllowed ? ALL_ACTIONS : NO_CALL_ACTIONS, header, anchor);
    }
}
