/*
 * Lets use cases without input be started through a plain call(), passing null.
 */
package ro.calmevan.wistim.use_cases;

import java9.util.concurrent.CompletableFuture;

public interface NoArgsUseCase<O> extends UseCase<Void, O> {
    default CompletableFuture<O> call() {
        return call(null);
    }
}
