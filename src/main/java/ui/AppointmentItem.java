/*
 * Keeps one appointment entry's text and its grid placement in final fields fixed at construction.
 */
package ui;

/**
 * One entry of a day's appointment list: the day, its text, and where it sits in the grid (sub
 * column, rows from the top, rows spanned).
 */
public class AppointmentItem {

    public final long dayMillis;
    public final String text;
    public final int subColumn;
    public final int rowsFromTop;
    public final int reservationCode;
    public final int rowSpan;

    /**
     * No argument is checked, so a negative row or a zero span is stored as given.
     */
    public AppointmentItem(long dayMillis, String text, int subColumn, int rowsFromTop, int reservationCode, int rowSpan) {
        this.dayMillis = dayMillis;
        this.text = text;
        this.subColumn = subColumn;
        this.rowsFromTop = rowsFromTop;
        this.reservationCode = reservationCode;
        this.rowSpan = rowSpan;
    }
}
