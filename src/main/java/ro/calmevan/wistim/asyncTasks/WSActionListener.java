/*
 * Two callbacks around one action: one when it starts, one receiving its WSResponse.
 */
package ro.calmevan.wistim.asyncTasks;

public interface WSActionListener<T> {

    abstract void onActionStart();

    abstract void onActionFinished(WSResponse<T> response);
}
