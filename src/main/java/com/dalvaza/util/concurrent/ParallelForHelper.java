/*
 * Each pushed Runnable goes to a fixed pool at once, and waitForCompletion joins the futures in
 * push order. The pool is shut down at the end of the first waitForCompletion, so one helper
 * serves one batch, and a push after that is rejected by the executor.
 */
package com.dalvaza.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the pushed tasks on a fixed number of threads; waitForCompletion() waits for all of them
 * and rethrows the first failure.
 */
public class ParallelForHelper {
    private final ExecutorService executor;
    private final List<Future<?>> tasks = new ArrayList<Future<?>>();

    public ParallelForHelper(int nbThreads) {
        // A count of zero or below still gives one thread.
        executor = Executors.newFixedThreadPool(Math.max(1, nbThreads));
    }

    public void push(Runnable task) {
        tasks.add(executor.submit(task));
    }

    public void waitForCompletion() {
        try {
            // The first failure met in push order is the one thrown, not the earliest in time.
            for (Future<?> task : tasks) task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // A RuntimeException from a task is rethrown as it is; checked exceptions and Errors
            // are wrapped in a RuntimeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } finally {
            // Runs on success and on failure alike: tasks still running after a failure are
            // interrupted, and the list is emptied.
            executor.shutdownNow();
            tasks.clear();
        }
    }
}
