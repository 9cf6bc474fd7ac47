package tasklist;

/**
 * One row of the to-do list: the task's id, its time source (-1: the time of the linked
 * reservation) and the linked reservation's id (-1: none).
 */
public class TaskItem {

    public final long id;
    public final long timeSource;
    public final long reservationId;

    public TaskItem(long id, Long timeSource, Long reservationId) {
        this.id = id;
        this.timeSource = timeSource;
        this.reservationId = reservationId;
    }
}
