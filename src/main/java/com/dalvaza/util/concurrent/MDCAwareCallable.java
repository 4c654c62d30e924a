package com.dalvaza.util.concurrent;

import java.util.Hashtable;
import java.util.concurrent.Callable;

/**
 * A Callable that runs _call() with the log4j MDC of the thread that created it.
 */
public abstract class MDCAwareCallable<V> implements Callable<V> {
    /**
     * Taken when the callable is built, so it carries the creating thread's MDC, not the running
     * thread's.
     */
    private final Hashtable<?, ?> context = MDCAwareRunnable.copy();

    protected abstract V _call() throws Exception;

    @Override
    public final V call() throws Exception {
        // Restored in finally, so a pooled thread gets its own MDC back even when _call() throws.
        Hashtable<?, ?> previous = MDCAwareRunnable.set(context);
        try {
            return _call();
        } finally {
            MDCAwareRunnable.set(previous);
        }
    }
}
