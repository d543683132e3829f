/*
 * Checked exception tagged with one Type value; the three constructors follow Exception's message,
 * message-with-cause and cause-only forms, and each stores the given type.
 */
package ro.calmevan.wistim.asyncTasks;

public class WSException extends Exception {

    private Type type;


    public enum Type {
        GET, POST, JSON_PARAMS, JSON_RESPONSE, SERVER_ERROR, PARSE, AUTHENTICATION_REQUIRED,
        POST_EXCEPTION, PARSE_EXCEPTION, DATABASE_SYNC_EXCEPTION, OPERATION_ERROR
    }

    public WSException(String message, Type type) {
        super(message);
        this.type = type;
    }

    public WSException(String message, Throwable cause, Type type) {
        super(message, cause);
        this.type = type;
    }

    /**
     * With only a cause, Throwable sets the message to cause.toString(), or to null when the cause
     * is null.
     */
    public WSException(Throwable cause, Type type) {
        super(cause);
        this.type = type;
    }
}
