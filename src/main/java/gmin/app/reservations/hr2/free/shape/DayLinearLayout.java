/*
 * A horizontal row for one day of the main grid. It holds its date, the height of the last touch
 * and whether the day is a working day. select and deselect switch the selected state together
 * with a tinted or a transparent background.
 */
package gmin.app.reservations.hr2.free.shape;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * One day column of the main grid. touchY is where it was last touched; a working day is active.
 */
public class DayLinearLayout extends LinearLayout {

    public int year;
    public int month;
    public int day;
    public float touchY;
    private final boolean workingDay;

    public DayLinearLayout(Activity activity, int year, int month, int day, boolean workingDay) {
        super(activity);
        this.year = year;
        this.month = month;
        this.day = day;
        this.workingDay = workingDay;
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void select() {
        setSelected(true);
        setBackgroundColor(0x3000a0ff);
    }

    public void deselect() {
        setSelected(false);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public boolean isActive() {
        return workingDay;
    }
}
