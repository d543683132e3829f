package ro.calmevan.wistim.interfaces;

/**
 * Receives the result (or the error) of an operation once it is done.
 */
@FunctionalInterface
public interface ActionCallback<T> {
    /**
     * The single method lets callers pass a lambda.
     */
    void callback(T data);
}
