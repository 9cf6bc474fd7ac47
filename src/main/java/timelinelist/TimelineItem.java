/*
 * Holds one timeline row in public final fields that the constructor sets once and nothing changes
 * afterwards; dt is a boxed Long, so unlike id it can be null.
 */
package timelinelist;

/** One row of a customer's timeline: the entry's id, its time (ms) and its two texts. */
public class TimelineItem {

    public final long id;
    public final Long dt;
    public final String extra2;
    public final String info;

    public TimelineItem(long id, Long dt, String extra2, String info) {
        this.id = id;
        this.dt = dt;
        this.extra2 = extra2;
        this.info = info;
    }
}
