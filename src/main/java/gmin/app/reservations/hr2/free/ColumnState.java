/*
 * A plain package-private holder. The counts start at 0 and usedColumns starts at null, so the
 * list must be created before it is used.
 */
package gmin.app.reservations.hr2.free;

import java.util.ArrayList;

/**
 * Placement state of one grid row while ScheduleUtils lists a day's appointments: entries in the
 * row, sub columns counted, and the sub column indexes taken.
 */
class ColumnState {
    int entryCount;
    int columnCount;
    int reserved;
    ArrayList<Integer> usedColumns;
}
