/*
 * A TextView that carries the date it stands for, so a tap handler can read year, month and day
 * straight off the tapped cell.
 */
package app.db;

import android.content.Context;
import android.widget.TextView;

/** One day cell of the month grids (DatePickerAct, MonthViewActivity); month is 0-based. */
public class CalendarDayView extends TextView {

    public int year;
    public int month;
    public int day;

    public CalendarDayView(Context context, int year, int month, int day) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
