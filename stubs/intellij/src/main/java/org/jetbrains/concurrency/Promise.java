// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

/** A result that arrives later; callbacks run on the thread that supplies it (or at once if it is there). */
public interface Promise<T> {
    <R> Promise<R> then(Function<? super T, ? extends R> done);

    Promise<T> onSuccess(Consumer<? super T> handler);

    Promise<T> onError(Consumer<? super Throwable> handler);

    T blockingGet(int timeout, TimeUnit unit) throws TimeoutException, ExecutionException;
}
