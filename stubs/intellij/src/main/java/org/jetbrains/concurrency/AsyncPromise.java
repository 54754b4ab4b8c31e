// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link Promise} completed by {@link #setResult} or {@link #setError}; failing callbacks are logged.
 * Callbacks run on the completing thread, or through the executor given to the constructor.
 */
public class AsyncPromise<T> implements Promise<T> {
    private static final Logger LOG = Logger.getLogger(AsyncPromise.class.getName());

    private final CompletableFuture<T> future;
    private final Executor callbackExecutor;

    public AsyncPromise() {
        this(new CompletableFuture<>(), null);
    }

    /** Callbacks (of this promise and of those made from it) run through the executor. */
    public AsyncPromise(Executor callbackExecutor) {
        // The platform's AsyncPromise takes no executor; here then and onSuccess run their
        // callbacks through it and pass it on to the promises that then makes, while onError still
        // runs its handler on the completing thread.
        this(new CompletableFuture<>(), callbackExecutor);
    }

    private AsyncPromise(CompletableFuture<T> future, Executor callbackExecutor) {
        this.future = future;
        this.callbackExecutor = callbackExecutor;
    }

    public void setResult(T result) {
        future.complete(result);
    }

    public boolean setError(Throwable error) {
        return future.completeExceptionally(error);
    }

    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public <R> Promise<R> then(Function<? super T, ? extends R> done) {
        Function<T, R> logged = value -> {
            try {
                return done.apply(value);
            } catch (RuntimeException | Error e) {
                LOG.log(Level.WARNING, "Promise callback failed", e);
                throw e;
            }
        };
        CompletableFuture<R> next = callbackExecutor == null ? future.thenApply(logged)
                : future.thenApplyAsync(logged, callbackExecutor);
        return new AsyncPromise<R>(next, callbackExecutor);
    }

    @Override
    public Promise<T> onSuccess(Consumer<? super T> handler) {
        Consumer<T> logged = value -> {
            try {
                handler.accept(value);
            } catch (RuntimeException | Error e) {
                LOG.log(Level.WARNING, "Promise callback failed", e);
            }
        };
        if (callbackExecutor == null) {
            future.thenAccept(logged);
        } else {
            future.thenAcceptAsync(logged, callbackExecutor);
        }
        return this;
    }

    @Override
    public Promise<T> onError(Consumer<? super Throwable> handler) {
        future.whenComplete((value, error) -> {
            if (error != null) {
                handler.accept(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
            }
        });
        return this;
    }

    @Override
    public T blockingGet(int timeout, TimeUnit unit) throws TimeoutException, ExecutionException {
        try {
            return future.get(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }
}
