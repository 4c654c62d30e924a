package com.dalvaza.util.concurrent;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.MDC;

/**
 * A Runnable that runs _run() with the log4j MDC of the thread that created it.
 */
public abstract class MDCAwareRunnable implements Runnable {
    /**
     * Taken at construction, on the creating thread.
     */
    private final Hashtable<?, ?> context = copy();

    protected abstract void _run();

    @Override
    public final void run() {
        Hashtable<?, ?> previous = set(context);
        try {
            _run();
        } finally {
            set(previous);
        }
    }

    static Hashtable<?, ?> copy() {
        Hashtable<?, ?> context = MDC.getContext();
        // A copy, so later puts on either thread do not show through. It is null when the thread
        // has no MDC.
        return context == null ? null : new Hashtable<Object, Object>(context);
    }

    /** Replaces the MDC of this thread, returning the one it had. */
    static Hashtable<?, ?> set(Hashtable<?, ?> context) {
        Hashtable<?, ?> previous = copy();
        // Cleared first, so keys missing from the new context are dropped. Keys are put back as
        // strings.
        MDC.clear();
        if (context != null) {
            for (Map.Entry<?, ?> e : context.entrySet()) MDC.put(String.valueOf(e.getKey()), e.getValue());
        }
        return previous;
    }
}
