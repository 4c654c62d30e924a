package com.dalvaza.util.concurrent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs requests on one thread that owns one object (objects that must stay on the thread that
 * built them, such as COM ones). The object is built by the factory on that thread at the first
 * request, then postBuild() is called; preFinalize() is called on that thread when it ends.
 */
public class WorkerThread<T extends WorkerThread.ThreadObject> {
    /**
     * postBuild() runs once right after build(), and preFinalize() when the loop ends, both on the
     * worker thread.
     */
    public static interface ThreadObject {
        void postBuild();
        void preFinalize();
    }

    public static interface Factory<T> {
        T build();
    }

    public static interface Request<T> {
        void query(T object) throws IOException;
    }

    private final Factory<T> factory;
    /**
     * Unbounded, so request() never blocks on adding, only on the result.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * Read and written only on the worker thread, so it needs no lock.
     */
    private T object;

    public WorkerThread(Factory<T> factory) {
        this.factory = factory;
        Thread thread = new Thread("WorkerThread") {
            @Override
            public void run() {
                loop();
            }
        };
        // A daemon thread does not hold the JVM open. preFinalize() runs only when the loop is
        // interrupted.
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        try {
            while (true) {
                // FutureTask.run keeps the task's exception in the task, so a failing request does
                // not end the loop.
                queue.take().run();
            }
        } catch (InterruptedException e) {
            // the thread ends
        } finally {
            if (object != null) {
                object.preFinalize();
            }
        }
    }

    /** Runs the request on the worker thread and waits for it; its exception is thrown here. */
    public void request(final Request<T> request) throws IOException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                // Built lazily so it is made on this thread. If build() throws, object stays null
                // and the next request builds again. If postBuild() throws, the object is kept and
                // postBuild() is not called again.
                if (object == null) {
                    object = factory.build();
                    object.postBuild();
                }
                request.query(object);
                return null;
            }
        });
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag. The queued request may still run later on the worker.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for " + request);
        } catch (ExecutionException e) {
            // Unwrapped so the caller gets the request's own exception type.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException(cause);
        }
    }
}
