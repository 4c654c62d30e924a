/*
 * Runs submitted jobs on its own threads, which all share one monitor, lock, guarding the job
 * queue, the thread set and the idle count. execute queues a job under the lock, starts a thread
 * when queued jobs outnumber idle threads, and wakes every waiter. Each PoolThread takes jobs in
 * arrival order and runs them outside the lock. execute accepts jobs only once doStart has run,
 * and doStop clears the queue, waits a bounded time for the threads to leave, then interrupts the
 * rest.
 */
package com.dalvaza.jetty;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * The thread pool of the bee HTTP servers: a queue of jobs and threads that wait on one plain
 * monitor. It starts minThreads threads, adds one whenever a job finds no idle thread (up to
 * maxThreads), and lets an idle thread end after a minute when more than shrinkAt are idle.
 */
public class RegularSynchronizationQueuedThreadPool extends AbstractLifeCycle implements ThreadPool.SizedThreadPool {
    private static final Logger log = Logger.getLogger("bee.threadpool");
    private static final long IDLE_TIMEOUT_MS = 60000;

    private final Object lock = new Object();
    private final LinkedList<Runnable> jobs = new LinkedList<Runnable>();
    private final Set<PoolThread> threads = new HashSet<PoolThread>();
    /**
     * Number of threads currently inside lock.wait with no job to take.
     */
    private int idle;
    /**
     * Only grows, so each thread gets a distinct name suffix such as pool-0, pool-1.
     */
    private int counter;
    private String name = "pool";
    private int minThreads = 2;
    private int maxThreads = 200;
    private int shrinkAt = 0;
    private int maxStopTimeMs = 100;

    public void setName(String name) {
        this.name = name;
    }

    public void setShrinkAt(int shrinkAt) {
        this.shrinkAt = shrinkAt;
    }

    public void setMaxStopTimeMs(int maxStopTimeMs) {
        this.maxStopTimeMs = maxStopTimeMs;
    }

    @Override
    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    @Override
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    @Override
    public int getMinThreads() {
        return minThreads;
    }

    @Override
    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    protected void doStart() throws Exception {
        synchronized (lock) {
            while (threads.size() < minThreads) {
                startThread();
            }
        }
    }

    @Override
    protected void doStop() throws Exception {
        long end = System.currentTimeMillis() + maxStopTimeMs;
        synchronized (lock) {
            jobs.clear();
            // isRunning is already false during doStop, so waiting threads wake, find no job and
            // return, while threads running a job finish it first.
            lock.notifyAll();
            while (!threads.isEmpty() && System.currentTimeMillis() < end) {
                // wait releases the lock so leaving threads can remove themselves; Math.max keeps
                // the timeout at least 1, since wait(0) would wait forever.
                lock.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            // Threads remove themselves only while holding lock, which this loop holds, so the set
            // cannot change while it is iterated.
            for (PoolThread t : threads) {
                t.interrupt();
            }
        }
    }

    @Override
    public void execute(Runnable job) {
        synchronized (lock) {
            if (!isRunning()) {
                throw new RejectedExecutionException(name + " is not running");
            }
            jobs.add(job);
            // Example: with 2 idle threads and 3 queued jobs a new thread starts, unless
            // maxThreads threads exist already.
            if (idle < jobs.size() && threads.size() < maxThreads) {
                startThread();
            }
            lock.notifyAll();
        }
    }

    private void startThread() {
        PoolThread t = new PoolThread();
        t.setName(name + "-" + (counter++));
        threads.add(t);
        t.start();
    }

    @Override
    public void join() throws InterruptedException {
        synchronized (lock) {
            while (!threads.isEmpty()) {
                lock.wait();
            }
        }
    }

    @Override
    public int getThreads() {
        synchronized (lock) {
            return threads.size();
        }
    }

    @Override
    public int getIdleThreads() {
        synchronized (lock) {
            return idle;
        }
    }

    @Override
    public boolean isLowOnThreads() {
        synchronized (lock) {
            // Low when no thread can be added and the idle threads do not outnumber the queued
            // jobs.
            return threads.size() >= maxThreads && idle <= jobs.size();
        }
    }

    class PoolThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    Runnable job;
                    synchronized (lock) {
                        while (jobs.isEmpty()) {
                            if (!isRunning()) {
                                return;
                            }
                            idle++;
                            long start = System.currentTimeMillis();
                            try {
                                // A notifyAll before the timeout returns early with less than a
                                // minute elapsed, so the loop waits again with a fresh timer.
                                lock.wait(IDLE_TIMEOUT_MS);
                            } finally {
                                idle--;
                            }
                            // idle no longer counts this thread here, so with shrinkAt 0 any
                            // thread above minThreads that waited a full minute without a job
                            // ends.
                            if (jobs.isEmpty() && System.currentTimeMillis() - start >= IDLE_TIMEOUT_MS
                                    && idle >= shrinkAt && threads.size() > minThreads) {
                                return;
                            }
                        }
                        job = jobs.removeFirst();
                    }
                    try {
                        job.run();
                    } catch (Throwable t) {
                        log.warn("Job of " + getName() + " failed", t);
                    }
                }
            } catch (InterruptedException e) {
                // stopping
            } finally {
                // Wakes join and doStop, which wait for the set to empty.
                synchronized (lock) {
                    threads.remove(this);
                    lock.notifyAll();
                }
            }
        }
    }
}
