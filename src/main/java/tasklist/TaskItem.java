/*
 * Holds only a task's id. The constructor accepts a time source and a reservation id but keeps
 * neither.
 */
package tasklist;

/**
 * One row of the to-do list: the task's id. The list reads the task's time source and linked
 * reservation from the task's row itself.
 */
public class TaskItem {

    public final long id;

    public TaskItem(long id, Long timeSource, Long reservationId) {
        this.id = id;
    }
}
