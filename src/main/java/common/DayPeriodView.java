/*
 * A custom view that draws a fixed summary of one day's working period. All values come in through
 * the constructor and nothing changes afterwards. The constructor turns the hours and minutes into
 * minutes of the day and builds the label text. onMeasure asks for the given size, and onDraw uses
 * xOf to map the minutes to x positions across the minHour..maxHour span.
 */
package common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/**
 * A bar over the hours minHour..maxHour of one day with the working period from ps:psp to pe:pep
 * (hours and minutes) marked on it, a handle at each end and the period as text, for example
 * "08:30 - 16:00". A disabled day draws its period in the inactive colour.
 */
public class DayPeriodView extends View {

    private final int width, height;
    private final int colText, colHandle, colInactive, colActive;
    private final int startMinute, endMinute, minHour, maxHour;
    private final boolean enabled;
    private final String periodText;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DayPeriodView(Context context, int width, int height,
                         int colText, int colHandle, int colInactive, int colActive,
                         int ps, int pe, int psp, int pep, int minHour, int maxHour,
                         boolean enabled) {
        super(context);
        this.width = width;
        this.height = height;
        this.colText = colText;
        this.colHandle = colHandle;
        this.colInactive = colInactive;
        this.colActive = colActive;
        // Minutes since midnight: for example, ps 8 and psp 30 give 510.
        this.startMinute = ps * 60 + psp;
        this.endMinute = pe * 60 + pep;
        this.minHour = minHour;
        this.maxHour = maxHour;
        this.enabled = enabled;
        // Formatted with the device locale; it is also set as the content description so that
        // accessibility services read the period.
        this.periodText = String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", ps, psp, pe, pep);
        setContentDescription(periodText);
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the requested size unless the parent's spec limits or fixes it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float xOf(int minuteOfDay, float w) {
        float span = (maxHour - minHour) * 60f;
        // Linear map of the minute onto the width. With minHour 6 and maxHour 22 the span is 960
        // minutes, so minute 510 lands at 150/960, about 0.16 of w. Times outside the span are
        // clamped to the edges.
        float x = (minuteOfDay - minHour * 60) / span * w;
        return Math.max(0, Math.min(w, x));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float barTop = h * 0.55f, barBottom = h * 0.85f;

        paint.setColor(colInactive);
        // A thin track across the whole width, taking the middle fifth of the bar's height, shows
        // the full hour span behind the period.
        canvas.drawRect(0, barTop + (barBottom - barTop) * 0.4f, w, barBottom - (barBottom - barTop) * 0.4f, paint);

        float x1 = xOf(startMinute, w), x2 = xOf(endMinute, w);
        // Nothing of the period is drawn when it ends at or before its start, or when both ends
        // clamp to the same edge.
        if (x2 > x1) {
            paint.setColor(enabled ? colActive : colInactive);
            canvas.drawRect(x1, barTop, x2, barBottom, paint);
            paint.setColor(colHandle);
            // Handles are at least 2 px wide and reach the same amount above and below the bar.
            float handle = Math.max(2f, h * 0.06f);
            canvas.drawRect(x1, barTop - handle, x1 + handle, barBottom + handle, paint);
            canvas.drawRect(x2 - handle, barTop - handle, x2, barBottom + handle, paint);
        }

        paint.setColor(colText);
        paint.setTextSize(h * 0.35f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(periodText, w / 2, h * 0.42f, paint);
    }
}
