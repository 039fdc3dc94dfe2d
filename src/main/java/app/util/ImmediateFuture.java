/*
 * A Future that is already complete when constructed. Both get methods return the stored value at
 * once and ignore the timeout.
 */
package app.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ImmediateFuture<T> implements Future<T> {
    public final T value;

    public ImmediateFuture(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Already complete, so nothing can be cancelled.
        return false;
    }

    /**
     * Because it is never cancelled and always done, ArrayUtils.getOrNull always reaches get and
     * returns the stored value.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return value;
    }
}
