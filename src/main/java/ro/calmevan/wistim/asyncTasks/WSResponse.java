/*
 * Holds the result of an action. A success carries a timestamp and a payload that is set
 * afterwards; a failure carries its WSException and is stamped with the current time. Success and
 * exception are fixed at construction, and only the payload can change.
 */
package ro.calmevan.wistim.asyncTasks;

public class WSResponse<T> {

    private boolean success;
    private WSException exception;
    private long timestamp;
    private T object;

    public WSResponse(long timestamp) {
        success = true;
        exception = null;
        this.timestamp = timestamp;
    }

    /**
     * Stamps the response with System.currentTimeMillis(), in milliseconds since the epoch.
     */
    public WSResponse() {
        this(System.currentTimeMillis());
    }

    public WSResponse(WSException e) {
        this.success = false;
        this.exception = e;
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isSuccess() {
        return success;
    }

    public WSException getException() {
        return exception;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }
}
