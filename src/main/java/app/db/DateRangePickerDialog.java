/*
 * Shows a dialog with two date pickers set to the given start and end, plus five buttons that
 * share one click listener. The three range buttons change the caller's start and end Calendars in
 * place. They then widen the range to cover whole days and write it into the activity's
 * selectedDateRange label. The two share buttons leave the range unchanged. Each button closes the
 * dialog and then calls the callback synchronously with its view id.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The search's date range dialog. Its range buttons change start and end in place (start at the
 * beginning of its day, end at the end of its day) and show the range in the screen's
 * selectedDateRange; every button closes the dialog and sends the callback its id in arg1.
 */
public class DateRangePickerDialog {

    /**
     * The ids that get the shared listener; every one of them must exist in
     * date_range_picker_dialog, or findViewById returns null in show.
     */
    private static final int[] BUTTONS = {R.id._btnDisplayDateRange, R.id._btnDisplayLastWeek,
            R.id._btnDisplayLastMonth, R.id.btnShareAsHtml, R.id.btnShareAsHtmlReport};

    public void show(final Activity activity, final Handler.Callback callback, final Calendar start,
                     final Calendar end, boolean freeTextMode) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.date_range_picker_dialog);
        dialog.setTitle(R.string.srch_date_range);
        final DatePicker from = dialog.findViewById(R.id.dateRangeStart);
        final DatePicker to = dialog.findViewById(R.id.dateRangeEnd);
        // The pickers start from the caller's Calendars, so reopening the dialog shows the range
        // that was last applied.
        from.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        to.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar today = Calendar.getInstance();
                if (v.getId() == R.id._btnDisplayDateRange) {
                    // set(year, month, day) keeps the old time fields; the block below then
                    // overwrites hour, minute and second.
                    start.set(from.getYear(), from.getMonth(), from.getDayOfMonth());
                    end.set(to.getYear(), to.getMonth(), to.getDayOfMonth());
                } else if (v.getId() == R.id._btnDisplayLastWeek) {
                    start.setTimeInMillis(today.getTimeInMillis());
                    // Last week runs from seven days ago to today. The month case below works the
                    // same way but steps back one calendar month.
                    start.add(Calendar.DATE, -7);
                    end.setTimeInMillis(today.getTimeInMillis());
                } else if (v.getId() == R.id._btnDisplayLastMonth) {
                    start.setTimeInMillis(today.getTimeInMillis());
                    start.add(Calendar.MONTH, -1);
                    end.setTimeInMillis(today.getTimeInMillis());
                }
                // Only the range buttons reach this step. A share button only closes the dialog
                // and reports its id, and start and end stay as they were.
                if (v.getId() == R.id._btnDisplayDateRange || v.getId() == R.id._btnDisplayLastWeek
                        || v.getId() == R.id._btnDisplayLastMonth) {
                    start.set(Calendar.HOUR_OF_DAY, 0);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    end.set(Calendar.HOUR_OF_DAY, 23);
                    end.set(Calendar.MINUTE, 59);
                    end.set(Calendar.SECOND, 59);
                    // The label is searched in the activity's layout, not the dialog's. It is
                    // skipped when that screen has no such view.
                    TextView label = activity.findViewById(R.id.selectedDateRange);
                    if (label != null)
                        label.setText(DateFormatter.formatDate(activity, start) + "  -  "
                                + DateFormatter.formatDate(activity, end));
                }
                dialog.dismiss();
                // arg1 carries the clicked view id, so the caller can tell which range or share
                // action was chosen.
                Message msg = new Message();
                msg.arg1 = v.getId();
                callback.handleMessage(msg);
            }
        };
        for (int id : BUTTONS)
            dialog.findViewById(id).setOnClickListener(click);
        dialog.show();
    }
}
