/*
 * A Button that also remembers the appointment it stands for, the servant id it is grouped and
 * coloured by, and a duration in minutes for callers to read.
 */
package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.widget.Button;

/**
 * The button of one appointment, in the grid or in the strip of unplaced appointments. The group
 * id is the appointment's servant (originator), whose colour it shows.
 */
public class AppointmentButton extends Button {

    private final long appointmentId;
    private final long groupId;
    private int duration;

    /**
     * This constructor sets no duration, so the duration reads 0 until setDuration is called.
     */
    public AppointmentButton(Context context, int id, long originatorId) {
        super(context);
        this.appointmentId = id;
        this.groupId = originatorId;
    }

    public AppointmentButton(Context context, long id, int hour, int minute, int durationMinutes, long personId, float uiScale) {
        super(context);
        this.appointmentId = id;
        this.groupId = personId;
        this.duration = durationMinutes;
    }

    public void setDuration(int minutes) {
        duration = minutes;
    }

    public int getDuration() {
        return duration;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getGroupId() {
        return groupId;
    }
}
