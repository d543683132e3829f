package ro.calmevan.wistim.interfaces;

/**
 * Told that an operation is done, when there is no result to pass on.
 */
@FunctionalInterface
public interface SimpleCallback {
    /**
     * Like ActionCallback without a value; the single method lets callers pass a lambda.
     */
    void callback();
}
