/*
 * Runs compaction of caller-supplied Compactable structures on a thread pool. Each Job asks its
 * Compactable for slot spans, picks generation ranges with a full or partial policy, has the
 * Compactable build atoms, commits them to the root WormFS and reports the outcome back. Planning
 * happens while holding the compactJobs monitor, and each Job publishes its chosen spans in its
 * compacting map so that later Jobs skip overlapping ranges. A fair read-write lock lets a
 * ForceFullCompactPolicy Job plan alone. An optional scheduler thread calls tryCompact
 * periodically, guided by the end time of the last Job, and shutdown stops the scheduler before
 * the pool.
 */
package com.dalvaza.gds;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.dalvaza.gds.policy.CompactPolicy;
import com.dalvaza.gds.policy.ForceFullCompactPolicy;
import com.dalvaza.gds.policy.FullCompactPolicy;
import com.dalvaza.gds.policy.NoCompactPolicy;
import com.dalvaza.gds.policy.NoFullCompactPolicy;
import com.dalvaza.gds.utils.SlotUtils;
import com.dalvaza.util.StringUtils;
import com.dalvaza.util.concurrent.MDCAwareCallable;
import com.dalvaza.util.concurrent.MDCAwareRunnable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import exa.io2.fs.AggregatedWormFS;
import exa.io2.fs.SubWormFS;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are shared across threads: compactJobs and stats are guarded by their own monitors,
 * while destroyed and lastCompactionEndTimeInNS are volatile and read without locks.
 */
public final class Compacter
{
    private static final Logger logger = LoggerFactory.getLogger("compacter");

    /**
     * Commit target for every Job; for a SubWormFS the constructor stores its root, so atoms and
     * generations are committed on the root filesystem rather than on the sub view.
     */
    @Nonnull
    private final WormFS rootFS;
    @Nonnull
    private final CompactPolicy compactPolicy;
    @Nonnull
    private final FullCompactPolicy fullCompactPolicy;
    @Nonnull
    private final List<Compactable> compactables;
    /**
     * Jobs that have entered _call and not yet finished, including those still blocked on the
     * read-write lock; its monitor also serializes the whole planning phase of doJob.
     */
    @Nonnull
    private final HashSet<Job> compactJobs = new HashSet<Job>();
    /**
     * Set once by shutdownAndAwaitTermination and never reset; doCompact checks it so that orders
     * after shutdown are ignored instead of failing.
     */
    private volatile boolean destroyed;

    /**
     * One entry per configured compactable, created in the constructor; Jobs only replace the
     * slotsByType of an existing entry, so a compactable passed only through a tryCompact override
     * list gets no entry and its stats are dropped.
     */
    @Nonnull
    private final Map<Compactable, CompacterStats> stats =
        new HashMap<Compacter.Compactable, CompacterStats>();

    @Nonnull
    private final ThreadPoolExecutor executor;

    /**
     * Null unless scheduledCompaction was requested; shutdownAndAwaitTermination tests for null
     * before stopping it.
     */
    @Nullable
    private final ExecutorService schedulerExecutor;

    /**
     * System.nanoTime() at the end of the most recent Job, whether it committed or not;
     * Long.MIN_VALUE means no Job has finished yet. The scheduler compares it with a saved value
     * to notice new activity.
     */
    private volatile long lastCompactionEndTimeInNS = Long.MIN_VALUE;

    /**
     * ReentrantReadWriteLock used to be sure that it is not possible to have 2 synchronous
     * full compactions running in parallel.
     */
    @Nonnull
    private final ReentrantReadWriteLock synchronousFullCompactRWLock = new ReentrantReadWriteLock(true);

    /**
     * @see {@link #Compacter(WormFS, String, int, CompactPolicy, FullCompactPolicy, List, boolean)} with
     * scheduledCompaction = false
     */
    public Compacter(
            @Nonnull final WormFS wormFS, final @Nullable String threadName, final int nbThreads,
            final @Nullable CompactPolicy compactPolicy,
            final @Nullable FullCompactPolicy fullCompactPolicy,
            final @Nonnull List<Compactable> compactables)
    {
        this(wormFS, threadName, nbThreads, compactPolicy, fullCompactPolicy, compactables, false);
    }

    public Compacter(
            @Nonnull final WormFS wormFS, final @Nullable String threadName, final int nbThreads,
            final @Nullable CompactPolicy compactPolicy,
            final @Nullable FullCompactPolicy fullCompactPolicy,
            final @Nonnull List<Compactable> compactables,
            final boolean scheduledCompaction)
    {
        this(wormFS, threadName, nbThreads, compactPolicy, fullCompactPolicy, compactables, scheduledCompaction, null);
    }

    /**
     * Constructor of the compacter.
     *
     * @param wormFS the worm FS
     * @param threadName the thread names, or null
     * @param nbThreads the number of threads, 0 = unlimited
     * @param compactPolicy the compact policy to use
     * @param fullCompactPolicy the full compact policy to use
     * @param compactables the datastructures to compact
     * @param scheduledCompaction if true, scheduled compactions will be triggered regularly
     * @param rejectedExecutionHandler the handler to be called when the executor cannot handle
     *        and further compaction task, can be null
     */
    public Compacter(
            @Nonnull final WormFS wormFS, final @Nullable String threadName, final int nbThreads,
            final @Nullable CompactPolicy compactPolicy,
            final @Nullable FullCompactPolicy fullCompactPolicy,
            final @Nonnull List<Compactable> compactables,
            final boolean scheduledCompaction,
            final @Nullable RejectedExecutionHandler rejectedExecutionHandler)
    {
        // Fails fast with NullPointerException or IllegalArgumentException before any thread is
        // created.
        checkNotNull(wormFS, "WormFS cannot be NULL");
        checkNotNull(compactables, "Compactables cannot be NULL");
        checkArgument(!compactables.isEmpty(), "A non empty list of compactables is mandatory");

        if (wormFS instanceof SubWormFS) {
            // this is to actually commit at the right place
            this.rootFS = ((SubWormFS) wormFS).getRoot();
        } else {
            this.rootFS = wormFS;
        }

        // use no compact policy if null to avoid NPE later
        if (compactPolicy == null) {
            this.compactPolicy = NoCompactPolicy.INSTANCE;
        } else {
            this.compactPolicy = compactPolicy;
        }

        // use no full compact policy if null to avoid NPE later
        if (fullCompactPolicy == null) {
            this.fullCompactPolicy = NoFullCompactPolicy.INSTANCE;
        } else {
            this.fullCompactPolicy = fullCompactPolicy;
        }

        // Copied so that later changes to the caller's list do not change which structures the
        // no-argument tryCompact methods target.
        this.compactables = new ArrayList<Compactable>(compactables);
        for (Compactable compactable : this.compactables) {
            stats.put(compactable, new CompacterStats());
        }

        // Example: 3 compactables and nbThreads=2 give core 2 and max 2; nbThreads=0 gives core 3
        // and no upper bound.
        final int corePoolSize =
                nbThreads == 0? compactables.size() : Math.min(compactables.size(), nbThreads);
        final int maxPoolSize = nbThreads == 0? Integer.MAX_VALUE : nbThreads;

        final BlockingQueue<Runnable> blockingQueue;
        // With no upper bound a SynchronousQueue hands each task straight to a thread, creating
        // one when none is idle. With a bound, the unbounded LinkedBlockingQueue holds extra
        // tasks, and ThreadPoolExecutor only starts threads beyond the core size when its queue is
        // full, so queued Jobs wait for a core thread.
        if (maxPoolSize == Integer.MAX_VALUE) {
            blockingQueue = new SynchronousQueue<Runnable>();
        } else {
            blockingQueue = new LinkedBlockingQueue<Runnable>();
        }

        executor = new ThreadPoolExecutor(
                corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS,
                blockingQueue,
                new CompacterThreadFactory(threadName));
        // Core threads also exit after 60 seconds idle, so the pool can shrink to zero threads
        // between compactions.
        executor.allowCoreThreadTimeOut(true);

        // Without a handler the executor uses its default, which throws
        // RejectedExecutionException; doCompact only turns that into a quiet false once destroyed
        // is set.
        if (rejectedExecutionHandler != null) {
            executor.setRejectedExecutionHandler(rejectedExecutionHandler);
        }

        // Starts a one-thread executor running CompactSchedulerTask for the life of this
        // compacter, with thread names such as CompacterScheduler-idx-<n> for threadName idx.
        if (scheduledCompaction) {
            final String nameFormat = "CompacterScheduler-" + (threadName == null? "" : threadName + "-") + "%d";
            final ExecutorService schedulerExecutor =
                    Executors.newSingleThreadExecutor(
                            new ThreadFactoryBuilder()
                                    .setNameFormat(nameFormat)
                                    .build());

            schedulerExecutor.submit(new CompactSchedulerTask());

            this.schedulerExecutor = schedulerExecutor;
        } else {
            this.schedulerExecutor = null;
        }
    }

    /**
     * @return the number of tasks that are performing partial compact,
     *         or waiting to perform a partial compact. 0 if not
     *         performing a partial compact at the moment.
     */
    public int getJobPartialCompacting() {
        // Counts Jobs whose fullCompacting flag is false. The flag is only set during planning, so
        // a Job still waiting for the lock or for its turn to plan counts as partial here even if
        // it later turns out to be full.
        synchronized (compactJobs) {
            int partialCompact = 0;
            for (Job job: compactJobs) {
                if (!job.fullCompacting) {
                    partialCompact++;
                }
            }
            return partialCompact;
        }
    }

    /**
     * @return the number of tasks that are performing full compact,
     *         or waiting to perform a full compact. 0 if not
     *         performing a full compact at the moment.
     */
    public int getJobFullCompacting() {
        // Counts exactly the Jobs that getJobPartialCompacting leaves out, with the same caveat
        // for Jobs that have not planned yet.
        synchronized (compactJobs) {
            int fullCompacting = 0;
            for (Job job: compactJobs) {
                if (job.fullCompacting) {
                    fullCompacting++;
                }
            }
            return fullCompacting;
        }
    }

    /**
     * @return the number of currently active threads
     */
    public int getActiveThreads() {
        return executor.getActiveCount();
    }

    /**
     * @return an estimate of the number of idle compacter threads.
     *         Only a best-effort estimate.
     */
    public int getIdleThreads() {
        // Pool size and active count are read separately, so threads starting or finishing between
        // the two reads skew the estimate; threads that time out after 60 seconds idle are no
        // longer in the pool at all.
        return executor.getPoolSize() - getActiveThreads();
    }

    /**
     * Tries to compact the configured data structures with the configured policies (async mode).
     */
    public void tryCompactAsync() {
        // Queues one Job per configured compactable and returns without waiting for any of them.
        doCompact(true, compactables, compactPolicy, fullCompactPolicy);
    }

    /**
     * Tries to compact the configured data structures with the configured policies (sync mode).
     */
    public boolean tryCompact() {
        // Blocks until every submitted Job finishes and returns true when at least one of them
        // committed.
        return doCompact(false, compactables, compactPolicy, fullCompactPolicy);
    }

    /**
     * Tries to compact the data structures (async mode).
     * Provided lists of data structures and policies will be used instead of the configured ones.
     *
     * @param compactables the list of compactables to compact (can be null), will replace the configured ones.
     * @param compactPolicy the compact policy (can be null), will replace the configured one.
     * @param fullCompactPolicy the full compact policy (can be null), will replace the configured one.
     */
    public void tryCompactAsync(
            List<Compactable> compactables, CompactPolicy compactPolicy,
            FullCompactPolicy fullCompactPolicy)
    {
        // Replace null values with configured ones
        if (compactables == null || compactables.isEmpty()) {
            // An empty list is treated like null, since otherwise no Job would be submitted; a
            // non-empty list is copied before use.
            compactables = this.compactables;
        } else {
            compactables = new ArrayList<Compactable>(compactables);
        }
        if (compactPolicy == null) {
            compactPolicy = this.compactPolicy;
        }
        if (fullCompactPolicy == null) {
            fullCompactPolicy = this.fullCompactPolicy;
        }

        doCompact(true, compactables, compactPolicy, fullCompactPolicy);
    }

    /**
     * Tries to compact the data structures (sync mode).
     * Provided lists of data structures and policies will be used instead of the configured ones.
     *
     * @param compactables the list of compactables to compact (can be null), will replace the configured ones.
     * @param compactPolicy the compact policy (can be null), will replace the configured one.
     * @param fullCompactPolicy the full compact policy (can be null), will replace the configured one.
     */
    public boolean tryCompact(
            List<Compactable> compactables, CompactPolicy compactPolicy,
            FullCompactPolicy fullCompactPolicy)
    {
        // Replace null values with configured ones
        if (compactables == null || compactables.isEmpty()) {
            compactables = this.compactables;
        } else {
            compactables = new ArrayList<Compactable>(compactables);
        }
        if (compactPolicy == null) {
            compactPolicy = this.compactPolicy;
        }
        if (fullCompactPolicy == null) {
            fullCompactPolicy = this.fullCompactPolicy;
        }

        // Same substitution rules as the async overload; only the waiting for the Jobs differs.
        return doCompact(false, compactables, compactPolicy, fullCompactPolicy);
    }

    /**
     * Submits one Job per compactable; in sync mode it waits for all of them and ORs their
     * results, while in async mode it returns false without waiting. It returns false without
     * submitting anything when shut down, or when both given policies are the no-op instances,
     * even if a structure carries its own policy.
     */
    private boolean doCompact(
            final boolean async,
            List<Compactable> compactables,
            CompactPolicy compactPolicy,
            FullCompactPolicy fullCompactPolicy)
    {
        if (destroyed) {
            logger.info("Ignoring compact order: the compacter has been shut down.");
            return false;
        }

        if (compactPolicy instanceof NoCompactPolicy && fullCompactPolicy instanceof NoFullCompactPolicy) {
            logger.info("Ignoring compact order: no compact policy defined.");
            return false;
        }

        // Index-aligned with compactables: futures[i] belongs to the Job for compactables.get(i).
        @SuppressWarnings("unchecked")
        final Future<Boolean>[] futures = new Future[compactables.size()];

        // If rejection happens part-way through after shutdown, the Jobs already submitted keep
        // running but are not awaited.
        for (int i = 0; i < futures.length; i++) {
            try {
                futures[i] =
                        executor.submit(new Job(compactables.get(i), compactPolicy, fullCompactPolicy));
            } catch (final RejectedExecutionException e) {
                // the compacter has been shutdown in the meantime, this would work if we had checked
                // destroyed one microsecond later, but ultimately this is fine
                if (destroyed) {
                    logger.info("Ignoring compact order: the compacter has been shut down.");
                    return false;
                } else {
                    // A rejection while not shut down is rethrown to the caller; the scheduler
                    // treats any exception from tryCompact as a failed attempt and backs off.
                    throw e;
                }
            }
        }

        boolean res = false;

        if (!async) {
            for (final Future<Boolean> future : futures) {
                try {
                    final Boolean futureRes = future.get();
                    // Null results are skipped and a single true is enough: results false, true,
                    // false give true.
                    if (futureRes != null) {
                        res |= futureRes;
                    }
                } catch (final InterruptedException e) {
                    // The interrupt flag is restored so the caller can see it; the loop still goes
                    // on through the remaining futures.
                    Thread.currentThread().interrupt();
                    logger.info("Interrupted while awaiting compaction results.");
                } catch (final ExecutionException e) {
                    // already logged - nothing to do here
                }
            }
        }

        return res;
    }

    /**
     * Builds a fresh total under the stats monitor by summing count and size per slot type over
     * all compactables; two compactables each reporting 3 index slots of size 10 give one index
     * entry with count 6 and size 60.
     */
    public CompacterStats getStats() {
        CompacterStats stats;
        synchronized (this.stats) {
            stats = new CompacterStats();
            for (CompacterStats partialStats : this.stats.values()) {
                for (Entry<String, CompacterStats.SlotStats> slot : partialStats.slotsByType.entrySet()) {
                    CompacterStats.SlotStats slotStats = stats.slotsByType.get(slot.getKey());
                    if (slotStats == null) {
                        slotStats = new CompacterStats.SlotStats();
                        stats.slotsByType.put(slot.getKey(), slotStats);
                    }
                    slotStats.count += slot.getValue().count;
                    slotStats.size += slot.getValue().size;
                }
            }
        }
        return stats;
    }

    /**
     * Shutdown the compacter graciously and wait for pending jobs to be completed.<br/>
     * This can be called concurrently with any jobs, however after the shutdown,
     * no more jobs will be accepted.<br/>
     * <b>Note:</b> be careful not to call {@code shutdownAndAwaitTermination()} when
     * a lock is acquired. This would deadlock the calling thread if a job is waiting for
     * the lock.
     */
    public void shutdown() {
        // Uses a 30 second timeout for each wait in shutdownAndAwaitTermination.
        shutdownAndAwaitTermination(30);
    }

    /**
     * Order matters: mark destroyed so new orders are ignored, stop the scheduler so it cannot
     * submit more Jobs, then drain the pool. Waiting can take up to three timeouts: one for the
     * scheduler and two for the pool, the second after shutdownNow has interrupted running Jobs,
     * which doJob notices at its interrupt checks.
     */
    public void shutdownAndAwaitTermination(final long timeoutInSeconds) {
        destroyed = true;

        if (schedulerExecutor != null) {
            // shutdownNow interrupts the scheduler's sleep or its blocking tryCompact call; its
            // loop then exits on the interrupt flag.
            schedulerExecutor.shutdownNow();

            try {
                if (!schedulerExecutor.awaitTermination(timeoutInSeconds, SECONDS)) {
                    logger.error("Compacter scheduler shutdown did not terminate, timeout has been reached");
                }
            } catch (final InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        // shutdown lets queued and running Jobs finish; only after the first timeout does
        // shutdownNow drop queued Jobs and interrupt running ones.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutInSeconds, SECONDS)) {
                executor.shutdownNow();

                if (!executor.awaitTermination(timeoutInSeconds, SECONDS)) {
                    logger.error("Compacter shutdown did not terminate, timeout has been reached");
                }
            }
        } catch (final InterruptedException ie) {
            executor.shutdownNow();

            Thread.currentThread().interrupt();
        }
    }

    /**
     * Compacts one Compactable once. It stays in compactJobs for its whole run so that other Jobs
     * and the counters see it; it plans under the compactJobs monitor and then compacts and
     * commits outside it.
     */
    class Job extends MDCAwareCallable<Boolean>
    {
        final Compactable compactable;
        final CompactPolicy compactPolicy;
        final FullCompactPolicy fullCompactPolicy;

        /**
         * Set true during planning when the full policy selected anything; other Jobs and the
         * counters read it under the compactJobs monitor.
         */
        boolean fullCompacting;

        /**
         * Ranges this Job has chosen, by component name; null until planning picks something. It
         * is written under the compactJobs monitor and only read by other Jobs while this Job is
         * still in compactJobs.
         */
        Map<String, LinkedList<SlotSpan>> compacting;

        Job(final Compactable compactable, final CompactPolicy compactPolicy,
                final FullCompactPolicy fullCompactPolicy)
        {
            this.compactable = compactable;
            this.compactPolicy = compactPolicy;
            this.fullCompactPolicy = fullCompactPolicy;
        }

        @Override
        protected Boolean _call() throws Exception
        {
            // Registered before taking the read-write lock, so a Job blocked behind a forced full
            // compaction already counts as running for the scheduler and the counters.
            synchronized (compactJobs) {
                compactJobs.add(this);
            }

            try {
                /*
                 * Synchronous full compactions must always be run one at a time!
                 * Check if we are doing a synchronous full compaction to see whether or
                 * not we must handle synchronization with other running full compactions.
                 */
                if (fullCompactPolicy instanceof ForceFullCompactPolicy) {
                    // The fair write lock waits for every Job holding the read lock to finish,
                    // then keeps new Jobs out during planning; doJob releases it once the plan is
                    // fixed, so the slow compaction and commit overlap other Jobs.
                    final WriteLock wLock = synchronousFullCompactRWLock.writeLock();
                    wLock.lock();

                    try {
                        return doJob(Optional.of(wLock));
                    } finally {
                        // doJob releases the lock on its main path but returns while still holding
                        // it on early exits (nothing collected, nothing left to compact,
                        // interrupted before compaction) or when it throws, hence the ownership
                        // check.
                        if (wLock.isHeldByCurrentThread()) {
                            wLock.unlock();
                        }
                    }
                } else {
                    // Ordinary Jobs share the read lock for their whole run, so they run alongside
                    // each other but never alongside a forced full compaction's planning.
                    final ReadLock rLock = synchronousFullCompactRWLock.readLock();
                    rLock.lock();

                    try {
                        return doJob(Optional.empty());
                    } finally {
                        rLock.unlock();
                    }
                }
            } catch (final Exception e) {
                // Any exception, from the lock handling or from the Compactable, ends the Job with
                // false instead of failing its Future.
                logger.error("Failed to perform compact", e);
                return false;
            } finally {
                // Recorded on every exit path, including early returns with nothing to compact;
                // the scheduler treats any change of this value as new activity.
                lastCompactionEndTimeInNS = System.nanoTime();

                synchronized (compactJobs) {
                    if (!compactJobs.remove(this)) {
                        logger.warn("Failed to remove compact task from currently running tasks, " +
                                "this is abnormal.");
                    }
                }
            }
        }

        /**
         * Planning runs inside synchronized(compactJobs), so only one Job plans at a time and it
         * sees every other Job's published compacting map; compaction and commit then run without
         * the monitor. Returns the commit result, or false when nothing is chosen, the Compactable
         * builds no atoms, or the thread is interrupted. The optional lock is the write lock of a
         * forced full compaction, released here once planning ends.
         */
        private boolean doJob(final @Nonnull Optional<Lock> synchronousFullCompactLock) {
            final Thread currentThread = Thread.currentThread();

            logger.debug("Starting a compaction task");

            final long startTime = System.nanoTime();

            final List<ToCompactDataStructure> toCompactList = new ArrayList<ToCompactDataStructure>();
            synchronized (compactJobs) {
                // doCollect logs and swallows Compactable failures, so an exception there can look
                // the same as having nothing to collect.
                final List<CompactableDataStructure> dsList = doCollect();
                if (dsList.isEmpty()) {
                    logger.info("Compaction task ended with no component collected in "
                            + StringUtils.nanosecondsToString(System.nanoTime() - startTime));
                    return false;
                }

                // update last state of compactable
                updateCompacterStats(dsList);

                final long startResolution = System.nanoTime();

                /*
                 * Remove running compaction(s) from index before applying the policies, to be sure
                 * that we don't miss a compaction when two Jobs are intersecting at first root of
                 * index.
                 * This only happen when a compaction is running on index and another Job start collecting
                 * structures at the same time (before first compaction being committed).
                 * If we had resolved policies before, the first compaction running on a specific structure
                 * would have excluded the other existing resolved compaction on that structure because of
                 * the intersection.
                 */
                final Map<String, CompactingState> compactingStateByComponent = mapCompactingStateByComponent();

                /*
                 * Let's discover if a full compact is already started, so we don't try a new full
                 * compaction, we only have to check if any of the running compactions is full
                 * compactiong.
                 */
                boolean fullCompactRunning = false;
                // If any structure is already in a full compaction run by another Job, this Job
                // skips the full policy entirely and only tries the partial one.
                for (CompactableDataStructure ds : dsList) {
                    final CompactingState cS = compactingStateByComponent.get(ds.name);
                    if (cS != null && cS.isFullCompacting()) {
                        fullCompactRunning = true;
                        break;
                    }
                }

                if (!fullCompactRunning) {
                    // give a shot to the full compact policy
                    doApplyFullPolicy(toCompactList, dsList);
                }

                // fallback to normal policy
                if (toCompactList.isEmpty()) {
                    // Only the partial policy sees a reduced list: slots overlapping the gap-free
                    // run that other Jobs are compacting from generation 1 are removed first, so
                    // the policy plans around that run instead of producing ranges the final pass
                    // would drop.
                    List<CompactableDataStructure> optimizedDSList = removeRunningCompactionsFromCompactables(compactingStateByComponent, dsList);

                    doApplyPolicy(toCompactList, optimizedDSList);
                }

                if (toCompactList.isEmpty()) {
                    logger.info("Compaction task ended with nothing to compact (after first intersect pass) in "
                            + StringUtils.nanosecondsToString(System.nanoTime() - startTime));
                    return false;
                }

                // controlled slot intersecting after plan
                if (!compactingStateByComponent.isEmpty()) {
                    // Complete check against every span of every other Job on the same component;
                    // this also covers full-policy ranges, which were planned without the first
                    // filter.
                    removeRunningCompactionsFromToCompactList(compactingStateByComponent, toCompactList);
                }

                if (toCompactList.isEmpty()) {
                    logger.info("Compaction task ended with nothing to compact (after final intersect pass) in "
                            + StringUtils.nanosecondsToString(System.nanoTime() - startTime));
                    return false;
                }

                // Published before the monitor is released, so the next Job to plan sees these
                // ranges and avoids them; several ranges for one component share one list.
                compacting = new HashMap<String, LinkedList<SlotSpan>>();

                for (final ToCompactDataStructure toCompact : toCompactList) {
                    LinkedList<SlotSpan> slotsWorkedOn = compacting.get(toCompact.name);
                    if (slotsWorkedOn == null) {
                        slotsWorkedOn = new LinkedList<SlotSpan>();
                        compacting.put(toCompact.name, slotsWorkedOn);
                    }
                    slotsWorkedOn.add(new SlotSpan(toCompact.firstGen, toCompact.lastGen));
                }

                logger.debug("Found '{}' components to compact in '{}'", toCompactList.size(),
                        StringUtils.nanosecondsToString(System.nanoTime() - startResolution));
            }

            // Checked before anything is built; shutdownNow in shutdownAndAwaitTermination sets
            // this flag.
            if (currentThread.isInterrupted()) {
                logger.info("Compacter has been shutdown, compaction interrupted at step 1.");

                return false;
            }

            // after the first step is done, we can let other Compacter run in parallel safely

            long minGen = Long.MAX_VALUE;
            // minGen and maxGen cover all chosen ranges across components and are used only for
            // logging: ranges 3-5 and 1-2 give minGen 1 and maxGen 5.
            long maxGen = 0;
            for (ToCompactDataStructure toCompact : toCompactList) {
                logger.debug("Compacter will compact '{}' from '{}' to '{}'",
                        toCompact.name, toCompact.firstGen, toCompact.lastGen);

                if (toCompact.firstGen < minGen) {
                    minGen = toCompact.firstGen;
                }
                if (toCompact.lastGen > maxGen) {
                    maxGen = toCompact.lastGen;
                }
            }

            /*
             * We actually needed the list to log the affected gens but it is now possible to release
             * the lock!
             */
            synchronousFullCompactLock.ifPresent(l -> l.unlock());

            if (fullCompacting) {
                final StringBuilder completedCompactInfoLogBuilder = new StringBuilder();
                completedCompactInfoLogBuilder.append("Starting full compaction task ");
                completedCompactInfoLogBuilder.append(" [minGen='");
                completedCompactInfoLogBuilder.append(minGen);
                completedCompactInfoLogBuilder.append("', maxGen='");
                completedCompactInfoLogBuilder.append(maxGen);
                completedCompactInfoLogBuilder.append("']");

                logger.info(completedCompactInfoLogBuilder.toString());
            }

            // Calls the Compactable; a null return here also covers an empty atom list, and an
            // exception from the Compactable ends the process inside the inner doCompact.
            final CompactedDataStructures compacted = doCompact(toCompactList);

            if (compacted == null) {
                logger.warn("Suspicious compact, no compacted data structures have been returned");
                return false;
            }

            if (currentThread.isInterrupted()) {
                logger.info("Compacter has been shutdown, compaction interrupted at step 2.");

                try {
                    // The atoms were built but are not committed after shutdown, so they are
                    // aborted on the root filesystem instead.
                    rootFS.abortAtoms(compacted.atoms);

                    logger.info("Released pending atoms.");
                } catch (final IOException e) {
                    logger.error("Failed to abort atoms.", e);
                }

                return false;
            }

            // onAfterCompact runs whether or not the commit worked; the result carries the
            // outcome.
            final boolean committed = doCommit(compacted);
            doAfterCommit(new CompactionResult(committed, compacted));

            final StringBuilder completedCompactInfoLogBuilder = new StringBuilder();
            completedCompactInfoLogBuilder.append("Completed ");
            completedCompactInfoLogBuilder.append(fullCompacting? "full " : "");
            completedCompactInfoLogBuilder.append("compaction task in '");
            completedCompactInfoLogBuilder.append(StringUtils.nanosecondsToString(System.nanoTime() - startTime));
            completedCompactInfoLogBuilder.append("' [minGen='");
            completedCompactInfoLogBuilder.append(minGen);
            completedCompactInfoLogBuilder.append("', maxGen='");
            completedCompactInfoLogBuilder.append(maxGen);
            completedCompactInfoLogBuilder.append("']");

            logger.info(completedCompactInfoLogBuilder.toString());

            final Iterator<ToCompactDataStructure> toCompactListIt = toCompactList.iterator();
            while (toCompactListIt.hasNext()) {
                // The builder is reused for one line per component; the logged range is inclusive,
                // so firstGen 4 and lastGen 7 log range 4.
                completedCompactInfoLogBuilder.setLength(0);

                final ToCompactDataStructure toCompact = toCompactListIt.next();
                completedCompactInfoLogBuilder.append("  Compacted component '");
                completedCompactInfoLogBuilder.append(toCompact.name);
                completedCompactInfoLogBuilder.append("' [");
                completedCompactInfoLogBuilder.append(toCompact.firstGen);
                completedCompactInfoLogBuilder.append("-");
                completedCompactInfoLogBuilder.append(toCompact.lastGen);
                completedCompactInfoLogBuilder.append("] range='");
                completedCompactInfoLogBuilder.append(toCompact.lastGen - toCompact.firstGen + 1);
                completedCompactInfoLogBuilder.append("'");

                logger.info(completedCompactInfoLogBuilder.toString());
            }

            return committed;
        }

        /**
         * Drops each slot that overlaps its component's first running segment, using an inclusive
         * test: spans a-b and c-d overlap when b >= c and d >= a. Example: segment 1-6 with slots
         * 1-4, 5-8, 9-12 keeps only 9-12. A structure left with no slots is omitted, since
         * CompactableDataStructure rejects an empty list; structures with no running segment pass
         * through unchanged.
         */
        private List<CompactableDataStructure> removeRunningCompactionsFromCompactables(Map<String, CompactingState> compactingStateByComponent, List<CompactableDataStructure> dsList)
        {
            final Map<String, SlotSpan> firstSegmentBeingCompactedByComponent = mapFirstSegmentBeingCompactedByComponent(compactingStateByComponent);

            final List<CompactableDataStructure> optimizedDSList = Lists.newArrayList();

            final Iterator<CompactableDataStructure> dsIt = dsList.iterator();
            while (dsIt.hasNext()) {
                CompactableDataStructure ds = dsIt.next();
                SlotSpan firstSegmentBeingCompacted = firstSegmentBeingCompactedByComponent.get(ds.name);

                if (firstSegmentBeingCompacted != null) {
                    List<SlotSpan> optimizedDSSlots = Lists.newArrayList();
                    final Iterator<SlotSpan> dsSlotsIt = ds.slots.iterator();
                    while (dsSlotsIt.hasNext()) {
                        SlotSpan dsSlot = dsSlotsIt.next();
                        if (dsSlot.lastGen >= firstSegmentBeingCompacted.firstGen
                                && firstSegmentBeingCompacted.lastGen >= dsSlot.firstGen)
                        {
                            logger.debug("Already compacting '{}' from '{}' to '{}', discard compactable from '{}' to '{}'",
                                    ds.name,
                                    firstSegmentBeingCompacted.firstGen, firstSegmentBeingCompacted.lastGen,
                                    dsSlot.firstGen, dsSlot.lastGen);
                        } else {
                            optimizedDSSlots.add(dsSlot);
                        }
                    }

                    if (!optimizedDSSlots.isEmpty()) {
                        optimizedDSList.add(new CompactableDataStructure(ds.name, ds.type, optimizedDSSlots));
                    }
                } else {
                    optimizedDSList.add(ds);
                }
            }

            return optimizedDSList;
        }

        /**
         * For each component, finds the run of other Jobs' spans that starts at generation 1 and
         * continues without gaps. Spans are sorted by firstGen, with the longer span first on
         * ties; the first span must start at 1, and each later span whose firstGen is exactly one
         * past the run's end extends it. Example: spans 1-3, 4-6, 8-9 give 1-6, since 8 does not
         * follow 6; spans 2-5, 6-7 give nothing and the component is left out.
         */
        private Map<String, SlotSpan> mapFirstSegmentBeingCompactedByComponent(Map<String, CompactingState> compactingStateByComponent) {
            final Map<String, SlotSpan> firstSegmentBeingCompactedByComponent = Maps.newHashMap();
            for (Map.Entry<String, CompactingState> slotsSpanPerComponentEntry: compactingStateByComponent.entrySet()) {
                final List<SlotSpan> componentSlotSpans = slotsSpanPerComponentEntry.getValue().getSlotSpans();

                final List<SlotSpan> sortedComponentSlotSpans = new ArrayList<>(componentSlotSpans);
                Collections.sort(sortedComponentSlotSpans, new Comparator<SlotSpan>() {
                    @Override public int compare(SlotSpan a, SlotSpan b) {
                        if (a.firstGen < b.firstGen) {
                            return -1;
                        } else if (a.firstGen > b.firstGen) {
                            return 1;
                        } else {
                            return (a.lastGen > b.lastGen ? -1 : (a.lastGen < b.lastGen ? 1 : 0));
                        }
                    }
                });

                // Long.MIN_VALUE marks that no run starting at generation 1 has been found yet.
                long firstSegmentFirstGen = Long.MIN_VALUE;
                long firstSegmentLastGen = Long.MIN_VALUE;

                for (SlotSpan componentSlotSpan : sortedComponentSlotSpans) {
                    if (firstSegmentFirstGen != Long.MIN_VALUE) {
                        if (componentSlotSpan.firstGen - 1L == firstSegmentLastGen) {
                            firstSegmentLastGen = componentSlotSpan.lastGen;
                        }
                    } else {
                        if (componentSlotSpan.firstGen == 1L) {
                            firstSegmentFirstGen = 1L;
                            firstSegmentLastGen = componentSlotSpan.lastGen;
                        } else {
                            // since our slotssapn are sorted, we break here.
                            break;
                        }
                    }
                }

                if (firstSegmentFirstGen != Long.MIN_VALUE) {
                    firstSegmentBeingCompactedByComponent.put(
                            slotsSpanPerComponentEntry.getKey(),
                            new SlotSpan(firstSegmentFirstGen, firstSegmentLastGen));
                }
            }

            if (logger.isDebugEnabled()) {
                for (Map.Entry<String, SlotSpan> firstSegmentBeingCompactedByComponentEntry : firstSegmentBeingCompactedByComponent.entrySet()) {
                    logger.debug("First segment being compacted for '{}': from '{}' to '{}'",
                            firstSegmentBeingCompactedByComponentEntry.getKey(),
                            firstSegmentBeingCompactedByComponentEntry.getValue().firstGen,
                            firstSegmentBeingCompactedByComponentEntry.getValue().lastGen);
                }
            }

            return firstSegmentBeingCompactedByComponent;
        }

        /**
         * Removes each chosen range that overlaps any span another Job is compacting on the same
         * component, with the same inclusive test; one overlap is enough, hence the removal
         * through the iterator and the break. Example: a running span 5-9 drops a chosen 9-12 but
         * keeps 10-12.
         */
        private void removeRunningCompactionsFromToCompactList(Map<String, CompactingState> compactingStateByComponent, List<ToCompactDataStructure> toCompactList) {
            final Iterator<ToCompactDataStructure> it = toCompactList.iterator();
            while (it.hasNext()) {
                final ToCompactDataStructure toCompact = it.next();
                final CompactingState componentCompactingState = compactingStateByComponent.get(toCompact.name);

                if (componentCompactingState != null)
                {
                    for (SlotSpan slot : componentCompactingState.getSlotSpans()) {
                        // drop toCompact if intersects a running compaction
                        if (slot.lastGen >= toCompact.firstGen && toCompact.lastGen >= slot.firstGen)
                        {
                            logger.debug("Already compacting '{}' from '{}' to '{}', discard compaction from '{}' to '{}'",
                                    toCompact.name,
                                    slot.firstGen, slot.lastGen,
                                    toCompact.firstGen, toCompact.lastGen);
                            it.remove();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Merges the published ranges of every other Job by component name, skipping this Job and
         * Jobs that have not planned yet. A component is marked full if any contributing Job is
         * full compacting. Entering the compactJobs monitor again is allowed because Java monitors
         * are reentrant and doJob already holds it.
         */
        private Map<String, CompactingState> mapCompactingStateByComponent() {
            final Map<String, CompactingState> res;
            synchronized (compactJobs) {
                res = new HashMap<String, CompactingState>();

                for (Job job: compactJobs) {
                    if (job != this && job.compacting != null) {
                        for (final Entry<String, LinkedList<SlotSpan>> entry : job.compacting.entrySet()) {
                            CompactingState componentCompactingState = res.get(entry.getKey());

                            if (componentCompactingState == null) {
                                componentCompactingState = new CompactingState();
                                res.put(entry.getKey(), componentCompactingState);
                            }

                            componentCompactingState.getSlotSpans().addAll(entry.getValue());

                            if (job.fullCompacting) {
                                componentCompactingState.setFullCompacting(true);
                            }
                        }
                    }
                }
            }
            return res;
        }

        private List<CompactableDataStructure> doCollect()
        {
            // Whatever the Compactable added before throwing stays in the list and is used for
            // planning.
            List<CompactableDataStructure> dsList = new ArrayList<CompactableDataStructure>();

            try {
                compactable.onBeforeCompact(dsList);
            } catch (Exception e) {
                logger.error("Failed to retrieve structures to compact", e);
            }

            return dsList;
        }

        private void updateCompacterStats(List<CompactableDataStructure> dsList)
        {
            // Builds a new snapshot by slot type from this collection only.
            final CompacterStats stats = new CompacterStats();
            for (CompactableDataStructure ds : dsList) {
                // slice structures are left out of the stats
                if (ds.type.equals("slice")) {
                    continue;
                }

                CompacterStats.SlotStats slotStats = stats.slotsByType.get(ds.type);
                if (slotStats == null) {
                    slotStats = new CompacterStats.SlotStats();
                    stats.slotsByType.put(ds.type, slotStats);
                }

                // Each structure adds its slot count and the sum of its slots' slotSize; those
                // slots were already reduced to a shortest span path by the
                // CompactableDataStructure constructor.
                slotStats.count += ds.slots.size();

                for (SlotSpan sp : ds.slots) {
                    slotStats.size += sp.slotSize;
                }
            }

            // Replaces rather than adds to the previous snapshot for this compactable, so getStats
            // reports each compactable's latest collection; a compactable without an entry is
            // ignored.
            synchronized (Compacter.this.stats) {
                final CompacterStats prevStats = Compacter.this.stats.get(compactable);
                if (prevStats != null) {
                    prevStats.slotsByType = stats.slotsByType;
                }
            }
        }

        /**
         * Passes one slot list per structure to the full policy, and the i-th result list is taken
         * to belong to dsList.get(i), so the policy must keep the order and return no more lists
         * than it got. Each result is narrowed to its shortest span path and every range becomes a
         * full-compaction entry.
         */
        private void doApplyFullPolicy(final List<ToCompactDataStructure> toCompactList,
                final List<CompactableDataStructure> dsList)
        {
            // give a shot to the full compact policy
            if (!(fullCompactPolicy instanceof NoFullCompactPolicy)) {
                final List<List<SlotSpan>> slots = new ArrayList<List<SlotSpan>>(dsList.size());

                for (final CompactableDataStructure ds: dsList) {
                    slots.add(ds.slots);
                }

                final List<List<SlotSpan>> result = fullCompactPolicy.tryCompact(slots);

                for (int i = 0; i < result.size(); i++) {
                    final String name = dsList.get(i).name;
                    final List<SlotSpan> shorts = SlotUtils.selectShortestSpanPath(result.get(i));

                    for (final SlotSpan slotSpan: shorts) {
                        toCompactList.add(new ToCompactDataStructure(
                                name, true, slotSpan.firstGen, slotSpan.lastGen));
                    }
                }

                // toCompactList is empty when doJob calls this, so this tests whether the full
                // policy produced any range.
                if (!toCompactList.isEmpty()) {
                	fullCompacting = true;
                }
            }
        }

        /**
         * A structure's own compactPolicy wins over the Job's; when the Job's policy is the no-op
         * instance and a structure has none, that structure is skipped. Results are narrowed to
         * the shortest span path and added as partial entries.
         */
        private void doApplyPolicy(final List<ToCompactDataStructure> toCompactList,
                final List<CompactableDataStructure> dsList)
        {
            final CompactPolicy defaultCompactPolicy;

            if (!(compactPolicy instanceof NoCompactPolicy)) {
                defaultCompactPolicy = compactPolicy;
            } else {
                defaultCompactPolicy = null;
            }

            for (final CompactableDataStructure ds: dsList) {
                final CompactPolicy compactPolicy =
                        ds.compactPolicy != null? ds.compactPolicy : defaultCompactPolicy;

                if (compactPolicy != null) {
                    final List<SlotSpan> result = SlotUtils.selectShortestSpanPath(compactPolicy.tryCompact(ds.slots));

                    for (final SlotSpan slotSpan: result) {
                        toCompactList.add(new ToCompactDataStructure(
                                ds.name, false, slotSpan.firstGen, slotSpan.lastGen));
                    }
                }
            }
        }

        /**
         * Returns null when the Compactable gives null or no atoms, which doJob treats as nothing
         * to commit. Any exception makes System.exit stop the whole process with status 75.
         */
        private CompactedDataStructures doCompact(final List<ToCompactDataStructure> toCompactList) {
            try
            {
                final CompactedDataStructures compacted =
                        compactable.doCompact(new ToCompactDataStructures(fullCompacting, toCompactList));

                if (compacted == null || compacted.atoms.isEmpty()) {
                    return null;
                }

                return compacted;
            } catch (final Exception e) {
                logger.error("Failed to compact a component", e);

                System.exit(75);

                return null;
            }
        }

        /**
         * On an AggregatedWormFS the atoms go into a named generation, which is then committed; on
         * any other WormFS they are committed directly. Returns false on any commit failure,
         * aborting the atoms only when the atom commit itself fails.
         */
        private boolean doCommit(final CompactedDataStructures compacted) {
            final WormFS rootFS = Compacter.this.rootFS;
            if (rootFS instanceof AggregatedWormFS) {
                final StringBuilder sb = new StringBuilder();
                if (compacted.name != null) {
                    sb.append(compacted.name).append("-");
                }
                sb.append(compacted.slotSpan.firstGen)
                        .append("-").append(compacted.slotSpan.lastGen);

                final String baseName = sb.toString();

                // Picks the first unused generation name: name idx and span 5-9 give base idx-5-9,
                // and if that exists it tries idx-5-9.1, then idx-5-9.2, and so on.
                String generation = baseName;

                try
                {
                    final String[] generations = ((AggregatedWormFS) rootFS).getGenerations();
                    int idx = 1;
                    boolean contains = true;

                    while (contains) {
                        contains = ArrayUtils.contains(generations, generation);

                        if (contains) {
                            generation = baseName + "." + (idx++);
                        }
                    }
                } catch (final IOException e) {
                    // If the existing names cannot be read, the base name is used without the
                    // collision check.
                    logger.warn("Failed to retrieve current generations name to ensure no collision " +
                            "while committing", e);
                }

                try
                {
                    ((AggregatedWormFS) rootFS).commitAtomsTo(
                            generation, compacted.atoms.toArray(
                                    new WormFSAtom[compacted.atoms.size()]));
                } catch (final IOException e) {
                    logger.error("Failed to commit atoms to generation '" + generation + "'", e);
                    try
                    {
                        rootFS.abortAtoms(compacted.atoms);
                    } catch (final IOException e1) {
                        logger.error("Failed to abort atoms for generation '"
                                + generation + "'", e1);
                    }
                    return false;
                }

                // The atoms already belong to the generation here, so a failure returns false
                // without aborting them.
                try
                {
                    ((AggregatedWormFS) rootFS).commitGeneration(generation);
                } catch (final IOException e) {
                    logger.error("Failed to commit generation '" + generation + "' on disk", e);
                    return false;
                }
            } else {
                try
                {
                    rootFS.commitAtoms(compacted.atoms);
                } catch (final IOException e) {
                    logger.error("Failed to commit atoms", e);

                    try
                    {
                        rootFS.abortAtoms(compacted.atoms);
                    } catch (final IOException e1) {
                        logger.error("Failed to abort atoms", e1);
                    }

                    return false;
                }
            }

            return true;
        }

        /**
         * Failures in the Compactable's callback are logged and do not change the Job's result.
         */
        private void doAfterCommit(final CompactionResult result) {
            try
            {
                compactable.onAfterCompact(result);
            } catch (final Exception e) {
                logger.error("Uncaught exception after commit of compacted component", e);
            }
        }
    }

    /**
     * Union of other Jobs' ranges for one component, built fresh in each planning pass and used
     * only by the planning Job while it holds the compactJobs monitor, so it has no locking of its
     * own.
     */
    static final class CompactingState {
        @Nonnull
        private final List<SlotSpan> slotSpans = new ArrayList<SlotSpan>();

        private boolean fullCompacting = false;

        public CompactingState() { }

        public List<SlotSpan> getSlotSpans() {
            return slotSpans;
        }

        public boolean isFullCompacting() {
            return fullCompacting;
        }

        public void setFullCompacting(boolean fullCompacting) {
            this.fullCompacting = fullCompacting;
        }
    }

    static final class CompacterThreadFactory implements ThreadFactory {
        private final String threadName;

        public CompacterThreadFactory(String threadName) {
            // The pattern is filled with the thread id, not a running count: threadName idx and id
            // 42 give Compacter-idx-42.
            this.threadName = "Compacter-" + (threadName == null? "" : threadName + "-") + "%d";
        }

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(String.format(threadName, thread.getId()));
            thread.setUncaughtExceptionHandler(new UncaughtExceptionHandler()
            {
                public void uncaughtException(final Thread t, final Throwable e) {
                    logger.error("Uncaught exception from " + t.getName(), e);
                }
            });
            return thread;
        }
    }

    /**
     * Input from onBeforeCompact: a non-empty name, type and slot list, with the slots reduced to
     * their shortest span path and stored as an unmodifiable copy. compactPolicy stays mutable
     * and, when set, overrides the Job's partial policy for this structure only.
     */
    public static final class CompactableDataStructure
    {
        public final String name;
        public final String type;

        public final List<SlotSpan> slots;

        @Nullable
        public CompactPolicy compactPolicy;

        public CompactableDataStructure(final String name, final List<SlotSpan> slots) {
            // Structures built with this constructor get type unknown and are counted under that
            // key in the stats.
            this(name, "unknown", slots);
        }

        public CompactableDataStructure(final String name, final String type, final List<SlotSpan> slots) {
            checkNotNull(name);
            checkArgument(name.length() > 0, "The name cannot be empty");
            this.name = name;

            checkNotNull(type);
            checkArgument(type.length() > 0, "The type cannot be empty");
            this.type = type;

            checkNotNull(slots);
            checkArgument(!slots.isEmpty(),
                    "The list of slots cannot be empty for (name was %s)", name);
            this.slots = Collections.unmodifiableList(
                    new ArrayList<SlotSpan>(SlotUtils.selectShortestSpanPath(slots)));
        }

        @Override
        public String toString()
        {
            // The type and compactPolicy are left out of this text.
            return "CompactableDataStructure{name=" + name + ", slots=" + slots + "}";
        }
    }

    /**
     * What the Compactable is asked to build: ds is a read-only view of the given list, not a
     * copy, and fullCompact tells whether the ranges came from the full policy.
     */
    public static final class ToCompactDataStructures
    {
        public final boolean fullCompact;
        public final List<ToCompactDataStructure> ds;

        public ToCompactDataStructures(
                final boolean fullCompact, final List<ToCompactDataStructure> toCompact)
        {
            this.fullCompact = fullCompact;

            checkNotNull(toCompact);
            this.ds = Collections.unmodifiableList(toCompact);
        }
    }

    /**
     * Result of Compactable.doCompact: the atoms to commit, the files produced and the overall
     * span. On an AggregatedWormFS, name and slotSpan form the generation name; name may be null
     * and is then left out.
     */
    public static final class CompactedDataStructures
    {
        public final String name;
        public final SlotSpan slotSpan;
        public final List<String> files;
        public final List<WormFSAtom> atoms;

        public CompactedDataStructures(
                final List<WormFSAtom> atoms,
                final List<String> files,
                final SlotSpan slotSpan)
        {
            this(null, atoms, files, slotSpan);
        }

        public CompactedDataStructures(final String name,
                final List<WormFSAtom> atoms,
                final List<String> files,
                final SlotSpan slotSpan)
        {
            this.atoms = checkNotNull(atoms);
            this.files = checkNotNull(files);
            this.slotSpan = checkNotNull(slotSpan);
            this.name = name;
        }
    }

    /**
     * Passed to onAfterCompact; success is false when the commit failed.
     */
    public static final class CompactionResult {
        public final boolean success;
        public final CompactedDataStructures compacted;

        public CompactionResult(final boolean success, final CompactedDataStructures compacted) {
            this.success = success;
            this.compacted = compacted;
        }
    }

    /**
     * Callbacks a Job calls in order: onBeforeCompact fills the given empty list, doCompact builds
     * atoms for the chosen ranges, and onAfterCompact gets the commit outcome. onBeforeCompact
     * runs inside the compactJobs monitor, so it holds up all other planning; doCompact runs
     * without it and may overlap other Jobs, including Jobs for the same Compactable.
     */
    public interface Compactable
    {
        public void onBeforeCompact(List<CompactableDataStructure> dsList)
                throws Exception;

        public CompactedDataStructures doCompact(ToCompactDataStructures ds)
                throws Exception;

        public void onAfterCompact(CompactionResult result);
    }

    /**
     * Loops until interrupted: sleeps, then runs a blocking tryCompact when no Job is registered
     * and enough time has passed since the last Job ended. The delay goes back to 60 seconds after
     * a normal call and grows fourfold after each exception.
     */
    private final class CompactSchedulerTask extends MDCAwareRunnable
    {
        private static final long SCHEDULER_DEFAULT_TRIGGER_DELAY_IN_SECONDS = 60L;
        private final TimeUnit TRIGGER_DELAY_TU = TimeUnit.SECONDS;

        /*
         * How long do we want to wait when potential un-compact are detected ?
         * The scheduler sleeping loop exponentially increasing until it reaches this value.
         */
        private static final long MAX_SLEEP_DURATION_IN_MS = 60 * 1000L;

        public CompactSchedulerTask() {
        }

        public void _run() {
            long delayToNextTriggerInSeconds = SCHEDULER_DEFAULT_TRIGGER_DELAY_IN_SECONDS;
            // Long.MAX_VALUE differs from the initial end time Long.MIN_VALUE, so the first sleep
            // loop ends after one sleep.
            long lastTriggerSerial = Long.MAX_VALUE;
            while(!Thread.currentThread().isInterrupted()) {
                try {
                    // Sleeps 10, 20, 40, then 60 seconds per round; the loop repeats only while no
                    // Job has ended since lastTriggerSerial was saved, so after any compaction it
                    // stops after a single sleep.
                    long sleepDuration = 10 * 1000L; // Start at 10 seconds
                    do {
                        Thread.sleep(sleepDuration);
                        // Increase Delay exponentially up to MAX_SLEEP_DURATION_IN_MS
                        if (sleepDuration < MAX_SLEEP_DURATION_IN_MS) {
                            sleepDuration = Math.min(sleepDuration * 2, MAX_SLEEP_DURATION_IN_MS);
                        }
                        // If at least one compact has been performed, try again immediately
                    } while (lastTriggerSerial == Compacter.this.lastCompactionEndTimeInNS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                // Skips this round while any Job is registered, including Jobs still waiting on
                // the lock.
                if (!hasRunningCompactJobs()) {
                    long elapsedTimeSinceLastCompactInNS = System.nanoTime()
                            - Compacter.this.lastCompactionEndTimeInNS;

                    // The Long.MIN_VALUE test comes first so the elapsed time computed from that
                    // sentinel is not used; with a 60 second delay, a Job that ended 45 seconds
                    // ago makes this round skip.
                    if (Compacter.this.lastCompactionEndTimeInNS == Long.MIN_VALUE ||
                            elapsedTimeSinceLastCompactInNS > TRIGGER_DELAY_TU.toNanos(delayToNextTriggerInSeconds))
                    {
                        try {
                            logger.debug("Trigger a compaction...");
                            // tryCompact blocks until its Jobs finish. On false the end time is
                            // saved, so the sleep loop waits until some later Job, from any
                            // caller, ends before checking again.
                            if (!tryCompact()) {
                                // Wait next compact results before next try
                                lastTriggerSerial = Compacter.this.lastCompactionEndTimeInNS;
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Compaction succeeded with nothing to compact, next try only when new generations availables");
                                }
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Compaction succeeded, next try in '" + delayToNextTriggerInSeconds +
                                            "' seconds if no compact have been triggered");
                                }
                            }

                            delayToNextTriggerInSeconds = SCHEDULER_DEFAULT_TRIGGER_DELAY_IN_SECONDS;
                        } catch (Exception e) {
                            // Backoff example: 60, 240, 960 seconds; a product that wraps to a
                            // value not above the old delay is clamped to Long.MAX_VALUE, and
                            // toNanos saturates instead of overflowing.
                            long newDelayToNextTrigger = 4 * delayToNextTriggerInSeconds;

                            // avoid overflow
                            if (newDelayToNextTrigger <= delayToNextTriggerInSeconds) {
                                newDelayToNextTrigger = Long.MAX_VALUE;
                            }

                            delayToNextTriggerInSeconds = newDelayToNextTrigger;
                            logger.error("Compaction failed (retry in '" + delayToNextTriggerInSeconds +
                                    "' seconds if no compact have been triggered): " + e.getMessage(), e);
                        }
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Discard compaction trigger, minimum delay since last compaction not reached" +
                                    " [currentTimeSinceLastCompactInSeconds='" +
                                        TimeUnit.NANOSECONDS.toSeconds(elapsedTimeSinceLastCompactInNS) + "'" +
                                    ", delayInSeconds='" + delayToNextTriggerInSeconds + "']");
                        }
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Discard compaction trigger, compact jobs are already running");
                    }
                }
            }
        }

        private boolean hasRunningCompactJobs() {
            synchronized (compactJobs) {
                // Read under the compactJobs monitor, like every other access to the set.
                return (compactJobs.size() > 0);
            }
        }
    }
}
