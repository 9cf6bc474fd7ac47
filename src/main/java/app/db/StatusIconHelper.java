/*
 * Maps appointment status codes to labels and icons through parallel arrays indexed in the order
 * of CODES. That index is found by a linear search, and any code not listed falls back to index 0,
 * the "no status" entry. The picker wires each given item view to the code at its row, records the
 * tap, and reports it only when the popup closes. Adding a status means adding a code, both item
 * ids, a label and an icon at the same index in every array.
 */
package app.db;

import dialogs.ItemMenuPopup;
import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The appointment statuses: label and icon of a status code, and the picker sheet. Codes are -1
 * (no status) and 1..10; a sheet's items are known by their view id (the appointment screen's
 * menu* ids or the settings screen's status_opt_* ids), not by their position.
 */
public class StatusIconHelper {

    /** Status codes; the rows below follow this order. */
    private static final int[] CODES = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /** The view ids that pick each code: {appointment screen sheet, settings screen sheet}. */
    private static final int[][] ITEM_IDS = {
            {R.id.menuCancelledCE, R.id.status_opt_none}, {R.id.menuDone, R.id.status_opt_1},
            {R.id.menuPaymentPending, R.id.status_opt_2}, {R.id.menuDepositPayed, R.id.status_opt_3},
            {R.id.menuCustom, R.id.status_opt_4}, {R.id.menuParameter, R.id.status_opt_5},
            {R.id.menuDenied, R.id.status_opt_6}, {R.id.menuPayed, R.id.status_opt_7},
            {R.id.menuPostponed, R.id.status_opt_8}, {R.id.menuBusy, R.id.status_opt_9},
            {R.id.menuApproved, R.id.status_opt_10}};

    /**
     * String resources for each code, in the same order as CODES.
     */
    private static final int[] LABELS = {R.string.status_none, R.string.status_done, R.string.status_payment_pending,
            R.string.status_deposit_paid, R.string.status_custom, R.string.status_parameter, R.string.status_denied,
            R.string.status_paid, R.string.status_postponed, R.string.status_busy, R.string.status_approved};

    /**
     * Platform drawables for each code, in the same order as CODES.
     */
    private static final int[] ICONS = {android.R.drawable.presence_invisible, android.R.drawable.checkbox_on_background,
            android.R.drawable.presence_away, android.R.drawable.ic_menu_recent_history, android.R.drawable.star_big_on,
            android.R.drawable.ic_menu_manage, android.R.drawable.ic_delete, android.R.drawable.presence_online,
            android.R.drawable.ic_menu_rotate, android.R.drawable.presence_busy, android.R.drawable.ic_menu_agenda};

    /**
     * A code outside CODES, such as 0 or 11, falls back to index 0, so it shows the "no status"
     * label and icon instead of throwing.
     */
    private static int indexOf(int status) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == status)
                return i;
        }
        return 0;
    }

    public static String getLabel(Context context, int status) {
        return context.getString(LABELS[indexOf(status)]);
    }

    /** Drawable resource of the status's icon. */
    public static int getIcon(Context context, int status) {
        // The context is not used; the icon comes from the platform drawable table alone.
        return ICONS[indexOf(status)];
    }

    /**
     * Shows the sheet (layout holding the items) under the anchor. A tapped item sends the callback
     * its status code in arg1 and label in obj; closing the sheet without a choice sends obj null.
     */
    public static void showPicker(final Activity activity, View anchor, String title, int layout, int[] itemIds,
                                  final Handler.Callback callback) {
        ItemMenuPopup popup = new ItemMenuPopup();
        popup.create(activity, layout);
        popup.setTitle(title);
        final PopupWindow popupWindow = popup.getPopupWindow();
        // A one-element array lets the anonymous listeners share the pending choice; it stays null
        // until an item is tapped.
        final Message[] choice = {null};
        for (final int itemId : itemIds) {
            // Each id in itemIds must exist in the layout, or findViewById returns null and
            // setting the listener throws.
            popup.getContentView().findViewById(itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped id is matched against both columns, so the same listener works
                    // for either screen's sheet; an id in neither column leaves the choice unset.
                    for (int i = 0; i < ITEM_IDS.length; i++) {
                        if (ITEM_IDS[i][0] == itemId || ITEM_IDS[i][1] == itemId) {
                            choice[0] = Message.obtain();
                            choice[0].arg1 = CODES[i];
                            choice[0].obj = activity.getString(LABELS[i]);
                        }
                    }
                    // The choice is not sent here; dismissing triggers the dismiss listener, which
                    // sends it. Every way of closing therefore sends exactly one message.
                    popupWindow.dismiss();
                }
            });
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // An empty obtained message has obj null and arg1 0, which is how the caller tells
                // a cancel from a choice.
                new Handler(callback).sendMessage(choice[0] != null ? choice[0] : Message.obtain());
            }
        });
        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
