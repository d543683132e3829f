/*
 * One-method contract: a use case turns an input into an asynchronous result.
 */
package ro.calmevan.wistim.use_cases;

import java9.util.concurrent.CompletableFuture;

public interface UseCase<I, O> {
    CompletableFuture<O> call(I input);
}
