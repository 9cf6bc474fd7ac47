package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.widget.CheckBox;

/** The selection box of one reservation row; it knows the reservation's row id. */
public class ReservationCheckBox extends CheckBox {

    private final long reservationId;

    public ReservationCheckBox(Context context, long reservationId) {
        super(context);
        this.reservationId = reservationId;
    }

    public long getReservationId() {
        return reservationId;
    }
}
