/*
 * A header Button that records its column's date and whether that date is today, in public mutable
 * fields.
 */
package ui;

import android.app.Activity;
import android.widget.Button;

/**
 * The header button of one day column of the main grid. flagged marks today.
 */
public class DayButton extends Button {

    public int year;
    public int month;
    public int day;
    public boolean flagged;

    public DayButton(Activity activity, int year, int month, int day, int dayOfWeek, boolean workingDay, boolean isToday) {
        super(activity);
        this.year = year;
        this.month = month;
        this.day = day;
        this.flagged = isToday;
        // as wide as its day column (ScheduleUtils sets the width), however narrow
        setMinWidth(0);
        setMinimumWidth(0);
    }
}
