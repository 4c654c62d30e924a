/*
 * Deletes files from a WormFS that no caller reports as in use, either once through the static run
 * or repeatedly through an instance driven by a background thread. Each pass builds a context that
 * first lists every candidate file (or aggregate), then collects in-use names through
 * registerFiles, then deletes whatever was not registered. The instance path runs each
 * Collectable's onBeforeGc in parallel on a pool sized to the collectables, so several threads may
 * register files into one context at once. After deletion the onAfterGc callbacks run; when any
 * step fails or the thread is interrupted, the onGcInterrupted callbacks run instead.
 */
package com.dalvaza.management;

import com.dalvaza.util.StringUtils;
import com.dalvaza.util.concurrent.MDCAwareCallable;
import com.dalvaza.util.concurrent.MDCAwareRunnable;
import com.google.common.base.Preconditions;

import exa.io2.fs.AggregatedWormFS;
import exa.io2.fs.SubWormFS;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSDEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generic Garbage Collector
 */
public class GarbageCollector {

	/**
	 * Convenience form that reads the interval as seconds and installs no rejected-execution
	 * handler.
	 */
	public GarbageCollector(WormFS rootFS, String configName, List<Collectable> collectables, int intervalInSeconds) {
        this(rootFS, configName, collectables, intervalInSeconds, TimeUnit.SECONDS);
	}

    /**
     * @param rootFS object implementing a {@link WormFS}
     * @param configName name of the garbage collector (for debug purpose)
     * @param collectables list of collectables
     * @param interval time interval between 2 two iteration. Using a zero or negative value will result in no repeated garbage collection being schedule
     *                 (the garbage collector will have to be started externally using the {@link #run()} method)
     * @param intervalUnit unit of time for interval
     */
    public GarbageCollector(WormFS rootFS, String configName, List<Collectable> collectables, int interval, @Nonnull TimeUnit intervalUnit) {
        // Delegates with a null handler, so the executor keeps its default rejection policy.
        this(rootFS, configName, collectables, interval, intervalUnit, null);
    }

    /**
     * @param rootFS object implementing a {@link WormFS}
     * @param configName name of the garbage collector (for debug purpose)
     * @param collectables list of collectables
     * @param interval time interval between 2 two iteration. Using a zero or negative value will result in no repeated garbage collection being schedule
     *                 (the garbage collector will have to be started externally using the {@link #run()} method)
     * @param intervalUnit unit of time for interval
     * @param rejectedExecutionHandler executor of last resort for rejected tasks.
     */
    public GarbageCollector(WormFS rootFS, String configName, List<Collectable> collectables, int interval, @Nonnull TimeUnit intervalUnit,
                            @Nullable RejectedExecutionHandler rejectedExecutionHandler) {
        // Both references are used on every run, so a missing one fails here rather than inside a
        // background pass.
        if (rootFS == null) {
            throw new NullPointerException();
        }

        if (intervalUnit == null) {
            throw new NullPointerException();
        }

        // A null list fails on size() with a NullPointerException; an empty list is refused
        // because the pool size below would be zero.
        if (collectables.size() == 0) {
            throw new RuntimeException("Cannot instanciate a garbage collector with an empty list of collectables");
        }

        this.rootFS = rootFS;
        this.collectables = collectables;

        ThreadFactory tf = new GcThreadFactory(configName);
        // Core and maximum size both equal the number of collectables, so each callback of one
        // phase can get its own thread; with an unbounded queue, submissions are only rejected
        // once the executor is shut down.
        this.executor = new ThreadPoolExecutor(collectables.size(), collectables.size(), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                tf);
        // Lets idle threads end after 60 seconds, so the pool holds no threads between widely
        // spaced passes.
        this.executor.allowCoreThreadTimeOut(true);
        if (rejectedExecutionHandler != null) {
            this.executor.setRejectedExecutionHandler(rejectedExecutionHandler);
        }

        // Create the GC thread
        if (interval > 0) {
            // The scheduling thread sleeps one interval before its first pass, so no collection
            // happens at construction time.
            bgThread = tf.newThread(new FixedIntervalGC(interval, intervalUnit));
            bgThread.start();
        } else {
            bgThread = null;
        }
    }

    /**
     * Runs the garbage collector with the given list of files that are actually in use.
     *
     * @return true in case of success, false in case of error while collecting
     * @throws IllegalStateException if the provided rootFS is a nested instance of SubWormFS
     */
    public static boolean run(WormFS rootFS, Collection<String> filesInUse) {
        // Static one-shot pass that does not use any Collectable: the caller supplies the in-use
        // list directly, and no stats are kept afterwards.
        long start = System.nanoTime();
        Logger logger = Logger.getLogger("gc");
        logger.debug("Starting disk files garbage collection...");

        String rootPath = null;
        // A sub view is unwrapped to its parent, and each in-use name is prefixed with the sub
        // path, e.g. sub path "data" and file "x/y" give "data/x/y", so names match the parent's
        // listing while the lookup is limited to that sub path.
        if (rootFS instanceof SubWormFS) {
            SubWormFS subFS = (SubWormFS) rootFS;
            rootFS = subFS.getParent();
            rootPath = subFS.getSubPath();

            Collection<String> subInUse = filesInUse;
            filesInUse = new ArrayList<>(subInUse.size());
            for (String file: subInUse) {
                filesInUse.add(subFS.getSubPath() + "/" + file);
            }
        }

        // After one unwrap the file system must not be a sub view again; only one level of nesting
        // is handled.
        if (rootFS instanceof SubWormFS) {
            throw new IllegalStateException("The GarbageCollector do not support multiple level of SubWormFS");
        }


        // An aggregated file system is collected per aggregate, anything else file by file;
        // building an AggregatedContext with a sub path lists the file system and throws
        // RuntimeException if that fails.
        GarbageCollectorContext ctx = (rootFS instanceof AggregatedWormFS) ? new AggregatedContext(logger, (AggregatedWormFS) rootFS, rootPath) :
                new BaseContext(logger, rootFS, rootPath);

        try {
            // The lookup has to come first, because registerFiles ignores any name the lookup did
            // not find.
            ctx.lookupFiles();
        } catch (IOException e) {
            logger.error("Failed to lookup files, aborting garbage collection", e);
            return false;
        }

        ctx.beforeCollect();
        ctx.registerFiles(filesInUse);
        ctx.afterCollect();

        try {
            ctx.removeFiles();
        } catch (IOException e) {
            logger.error("Failed to remove files", e);
            return false;
        }

        long gCDurationInNS = System.nanoTime() - start;
        Level logLevel = Level.DEBUG;
        // A pass is logged at INFO when it deleted something or took longer than one second;
        // otherwise it is logged at DEBUG.
        if (ctx.stats.removedNbFiles > 0 || gCDurationInNS > ONE_THOUSAND_MS_IN_NS) {
            logLevel = Level.INFO;
        }
        logger.log(logLevel, "Completed disk files garbage collection in " + StringUtils.nanosecondsToString(gCDurationInNS)
                + " [removedFiles='" + ctx.stats.removedNbFiles + "', removedBytes='" + StringUtils.bytesToString(ctx.stats.removedBytes) + "']");

        return true;
    }

	/**
	 * @return true if the garbage collector is running
	 */
	public boolean isWorking() {
	    // Read under the same lock that run() uses to set and clear the flag.
	    synchronized (gcLock) {
            return working;
        }
	}

	/**
	 * @return the number of active threads currently collecting garbage
	 */
	public int getActiveThreads() {
	    return executor.getActiveCount();
	}

    /**
     * @return the number of idle threads currently waiting
     */
	public int getIdleThreads() {
        // Both counts are read at different moments from the pool, so the result is only an
        // estimate and can be briefly off.
        return executor.getPoolSize() - getActiveThreads();
	}

	/**
	 * @return the last garbage collector run stats, or NULL if the garbage collector did not run yet.
	 */
	@Nullable
    public GarbageCollectorStats getStats() {
	    // The volatile field is read once so that the null check and the copy see the same stats
	    // object; callers get a copy and cannot change the stored one.
	    GarbageCollectorStats latestRunStatsRef = this.latestRunStats;
	    return (latestRunStatsRef != null) ? new GarbageCollectorStats(latestRunStatsRef) : null;
	}

	/**
	 * Performs garbage collection
	 *
	 * @return true in case of success, false in case of error while collecting
	 */
	public boolean run() {
        // The check and the set happen under one lock, so only one pass runs at a time; a second
        // caller returns false at once without waiting.
        synchronized (gcLock) {
            if (working) {
                logger.info("GC is already running, ignoring new GC order");
                return false;
            }
            working = true;
        }

        try {
            // A null path means the whole file system is collected.
            GarbageCollectorContext ctx = (rootFS instanceof AggregatedWormFS) ? new AggregatedContext(logger, (AggregatedWormFS) rootFS, null) :
                    new BaseContext(logger, rootFS, null);

            Thread currentThread = Thread.currentThread();
            long startedAt = System.nanoTime();

            logger.debug("Starting disk files garbage collection...");

            try {
                ctx.lookupFiles();
            } catch (IOException e) {
                logger.error("Failed to lookup for files", e);
                return false;
            }

            // Interruption is checked between phases; before any callback has run, a plain false
            // is returned without notifying the collectables.
            if (currentThread.isInterrupted()) {
                return false;
            }

            try {
                // beforeCollect records the start time that afterCollect logs, and afterCollect
                // copies the registration counters into the stats, so both must surround the
                // callbacks.
                ctx.beforeCollect();
                runOnBeforeGc(ctx);
                ctx.afterCollect();
            } catch (InterruptedException e) {
                currentThread.interrupt();
                return runOnGcInterrupt(null);
            } catch (ExecutionException e) {
                // Only the first failing collectable in list order is reported; the wait stops at
                // that failure even if later callbacks are still running.
                logger.error("Failed to run garbage collection", e.getCause());
                return runOnGcInterrupt(e.getCause());
            }

            if (currentThread.isInterrupted()) {
                return runOnGcInterrupt(null);
            }

            try {
                ctx.removeFiles();
            } catch (IOException e) {
                logger.error("Failed to remove files", e);
                return runOnGcInterrupt(e);
            }

            if (currentThread.isInterrupted()) {
                return runOnGcInterrupt(null);
            }

            try {
                runOnAfterGc();
            } catch (InterruptedException e) {
                currentThread.interrupt();
                return runOnGcInterrupt(null);
            } catch (ExecutionException e) {
                logger.error("Failed to run garbage collection", e.getCause());
                return runOnGcInterrupt(e.getCause());
            }

            long endedAt = System.nanoTime();
            // Whole milliseconds, truncated, e.g. 2,500,400,000 ns gives 2500 ms.
            ctx.stats.latencyMs = (endedAt - startedAt) / 1000000;

            long gCDurationInNS = endedAt - startedAt;
            Level logLevel = Level.DEBUG;
            if (ctx.stats.removedNbFiles > 0 || gCDurationInNS > ONE_THOUSAND_MS_IN_NS) {
                logLevel = Level.INFO;
            }
            logger.log(logLevel, "Completed disk files garbage collection in " + StringUtils.nanosecondsToString(gCDurationInNS)
                    + " [removedFiles='" + ctx.stats.removedNbFiles + "', removedBytes='" + StringUtils.bytesToString(ctx.stats.removedBytes) + "']");

            // Stats are published only after a fully successful pass, so getStats keeps returning
            // the previous run's values after a failed one.
            latestRunStats = ctx.stats;
        } finally {
            // Runs on every exit, including the early returns above, so a failed pass never leaves
            // the collector marked as working.
            synchronized (gcLock) {
                working = false;
            }
        }

        return true;
	}

    /**
     * Callbacks implemented by users of the collector; in an instance pass, onBeforeGc is the
     * point where in-use files are reported through the context's registerFiles.
     */
    public static interface Collectable {
        /**
         * Called on a pool thread, in parallel with the other collectables, with the same context;
         * an exception thrown here makes the whole pass fail.
         */
        void onBeforeGc(GarbageCollectorContext ctx) throws Exception;
        /**
         * The cause is null on interruption and holds the failure when a step threw.
         */
        void onGcInterrupted(@Nullable Throwable cause);
        /**
         * Only called after files were removed successfully; exceptions thrown here are logged and
         * not propagated.
         */
        void onAfterGc();
	}

    /**
     * The private constructor limits subclasses to the nested contexts. One context lives for a
     * single pass and holds that pass's counters and stats.
     */
    public abstract static class GarbageCollectorContext {
	    protected final Logger logger;

	    private GarbageCollectorContext(Logger logger) {
	        this.logger = logger;
        }

        public Logger logger() {
	        return logger;
        }

        /**
         * May be called from several pool threads at once, so implementations update the shared
         * list under its lock and the counters atomically.
         */
        public abstract void registerFiles(Collection<String> files);

        protected abstract void lookupFiles() throws IOException;
        protected abstract void removeFiles() throws IOException;
        protected abstract void beforeCollect();
        protected abstract void afterCollect();

        /**
         * Guarded by its own monitor while being filled; it is only sorted and read after all
         * registrations have finished.
         */
        protected final List<String> filesInUse = new ArrayList<>();
        protected long collectStart;
        protected GarbageCollectorStats stats = new GarbageCollectorStats();
        /**
         * Running totals across concurrent registerFiles calls, copied into the stats by
         * afterCollect.
         */
        protected final AtomicLong filesInUseCount = new AtomicLong();
        protected final AtomicLong diskSpaceInUse = new AtomicLong();
    }

    static class BaseContext extends GarbageCollectorContext {
        BaseContext(Logger logger, WormFS fs, String path) {
            super(logger);
            this.fs = fs;
            // With no path the listing starts at the root, "/".
            this.rootPath = (path == null) ? "/" : path;
        }

        @Override
        public void registerFiles(Collection<String> files) {
            // Sizes come from the map built by lookupFiles, which is only read during registration
            // and so can be shared across threads without locking.
            List<String> toRegister = new ArrayList<>();
            long diskSpace = 0;
            for (String file: files) {
                Long fileSize = allFiles.get(file);
                // Names not found by the lookup (hidden files, directories, paths outside the
                // listed root, or a different spelling) are skipped, so they are never counted as
                // in use.
                if (fileSize == null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("    tried to register an unknown file '" + file + "' as being in use, ignoring it");
                    }
                    continue;
                }
                diskSpace += fileSize;
                toRegister.add(file);
            }

            // Local totals are added once per call, which keeps contention on the shared counters
            // low.
            diskSpaceInUse.addAndGet(diskSpace);
            filesInUseCount.addAndGet(toRegister.size());

            synchronized (filesInUse) {
                filesInUse.addAll(toRegister);
            }
        }

        @Override
        protected void lookupFiles() throws IOException {
            long start = System.nanoTime();
            long diskSpace = 0;

            if (logger.isTraceEnabled()) {
                logger.trace("Starting recursive lookup on '" + fs.debugPath() + "'");
            }

            // Recursive listing; each file's path is stored without its first character, which is
            // the form in-use names must have to match.
            for (WormFSDEntry f : fs.list(rootPath, true)) {
                if (f.isFile()) {
                    // Any path containing "/." is skipped, which covers hidden files and every
                    // file under a hidden directory, e.g. "/a/.tmp/b"; such files are never
                    // candidates for deletion.
                    if (!f.path.contains("/.")) {
                        diskSpace += f.size;
                        allFiles.put(f.path.substring(1), f.size);
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("    ignore hidden file '" + f.path.substring(1) + "'");
                        }
                    }
                } else if (f.isDirectory()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("    ignore directory '" + f.path.substring(1) + "'");
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("    ignore invalid '" + f.path.substring(1) + "'");
                    }
                }
            }

            if (logger.isTraceEnabled()) {
                for (String file : allFiles.keySet()) {
                    logger.trace("    found file '" + file + "'");
                }
            }

            // The totals cover only the files that were kept as candidates, not the skipped hidden
            // ones.
            stats.totalNbFiles = allFiles.size();
            stats.totalBytes = diskSpace;

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Found in total: %d files (%s) in %s", allFiles.size(), StringUtils.bytesToString(diskSpace), StringUtils.nanosecondsToString(System.nanoTime() - start)));
            }
        }

        @Override
        protected void beforeCollect() {
            collectStart = System.nanoTime();
        }

        @Override
        protected void afterCollect() {
            stats.usedNbFiles = filesInUseCount.get();
            stats.usedBytes = diskSpaceInUse.get();

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Found in use: %d files (%s) in %s", filesInUseCount.get(), StringUtils.bytesToString(diskSpaceInUse.get()), StringUtils.nanosecondsToString(System.nanoTime() - collectStart)));
            }
        }

        @Override
        protected void removeFiles() throws IOException {
            long start = System.nanoTime();
            // Both lists are sorted so one forward merge can drop in-use names in linear time.
            List<String> toRemoveFiles = new ArrayList<>(allFiles.keySet());
            Collections.sort(toRemoveFiles);
            Collections.sort(filesInUse);
            Iterator<String> toDeleteIt = toRemoveFiles.iterator();
            int inUseIt = 0;
            // Example: candidates [a, b, c] and in use [b, c, d]; "a" is below "b" so it stays,
            // "b" and "c" match and are dropped, leaving [a] to delete. Duplicate in-use names are
            // harmless because the in-use index never passes a match.
            while (toDeleteIt.hasNext()) {
                String f = toDeleteIt.next();
                while (inUseIt < filesInUse.size() && filesInUse.get(inUseIt).compareTo(f) < 0) {
                    inUseIt++;
                }
                if (inUseIt < filesInUse.size() && filesInUse.get(inUseIt).equals(f)) {
                    toDeleteIt.remove();
                }
            }

            if (logger.isTraceEnabled()) {
                logger.trace("   found " + toRemoveFiles.size() + " candidates for deletion in " + StringUtils.nanosecondsToString(System.nanoTime() - start));
            }

            if (!toRemoveFiles.isEmpty()) {
                long time = System.nanoTime();
                // Removed names are looked up in allFiles below to sum their sizes, so the file
                // system must return them in the same form as the stored keys.
                String[] removedFiles = fs.unlink(toRemoveFiles, true);

                if (logger.isTraceEnabled()) {
                    logger.trace("   removed " + removedFiles.length + " files in " + StringUtils.nanosecondsToString(System.nanoTime() - time));
                }
                if (logger.isTraceEnabled()) {
                    for (String removedFile : removedFiles) {
                        logger.trace("    removed file '" + removedFile + "'");
                    }
                }

                // Remove empty directories
                time = System.nanoTime();
                long diskSpace = 0;
                Set<String> directories = new HashSet<>();
                for (String rs : removedFiles) {
                    diskSpace += allFiles.get(rs);
                    // Only the direct parent of each removed file is collected, e.g. "a/b/c.txt"
                    // gives "a/b/".
                    directories.add(FilenameUtils.getPath(rs));
                }
                stats.removedNbFiles = removedFiles.length;
                stats.removedBytes = diskSpace;

                List<String> listDirectories = new ArrayList<>(directories);
                // Reverse lexical order puts "a/b/" before "a/", so a child directory is tried
                // before its parent.
                Collections.sort(listDirectories, Collections.reverseOrder());
                for (String d : listDirectories) {
                    try {
                        if (logger.isTraceEnabled()) {
                            logger.trace("    try to prune directory '" + d + "'");
                        }
                        // A directory that still holds files makes prune throw; that is expected
                        // and the loop moves on to the next directory.
                        fs.prune(d);
                    } catch (IOException e) {
                        // Directory not empty
                    }
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("   finished cleaning of empty directories in " + StringUtils.nanosecondsToString(System.nanoTime() - time));
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Removed: %d files (%s) in %s", removedFiles.length, StringUtils.bytesToString(diskSpace), StringUtils.nanosecondsToString(System.nanoTime() - start)));
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Found nothing to remove in %s", StringUtils.nanosecondsToString(System.nanoTime() - start)));
                }
            }
        }

        private final WormFS fs;
        private final String rootPath;
        private final Map<String, Long> allFiles = new HashMap<>();
    }

    static class AggregatedContext extends GarbageCollectorContext {
	    AggregatedContext(Logger logger, AggregatedWormFS fs, String path) {
	        super(logger);
	        this.fs = fs;
            // Null or "/" means every aggregate is a candidate; any other path limits collection
            // to the aggregates holding the files under it.
            if (path == null || path.equals("/")) {
                this.aggregatesToCollect = null;
            } else {
                aggregatesToCollect = new HashSet<>();
                try {
                    for (WormFSDEntry file : fs.list(path, true)) {
                        if (file.isFile()) {
                            try {
                                // The set is filled while the object is being built, and any
                                // listing or serial lookup failure is turned into a
                                // RuntimeException, so construction either fails or yields the
                                // full set.
                                aggregatesToCollect.add(fs.getSerial(file.path));
                            } catch (IOException e) {
                                throw new RuntimeException("Cannot get serial of " + file.path + " while initializing AggregatedContext", e);
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Cannot list the WormFS to collect", e);
                }
            }
        }

        /*
            Register the given list of files, adding them to the filesInUse list.
            Depending on if these files are contained by an aggregate or not, the filesInUse lists will be updated consequently.
         */
        @Override
        public void registerFiles(Collection<String> files) {
            TreeSet<String> toRegister = new TreeSet<>();
            for (String file : files) {
                long serial;
                try {
                    // A name whose serial cannot be read is not known to the file system and is
                    // skipped.
                    serial = fs.getSerial(file);
                } catch (IOException e) {
                    logger.trace("    tried to register an unknown file '" + file + "' as being in use, ignoring it");
                    continue;
                }

                // Only aggregates found by lookupFiles are known; a file from an aggregate outside
                // the collected set is ignored.
                AggregateInfo info = aggregates.get(serial);
                if (info == null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("    tried to register a file '" + file + "' from an unknown aggregate as being in use (serial=" + serial + "), ignoring it");
                    }
                } else {
                    // A single in-use file is enough to keep its entire aggregate; the set only
                    // records which aggregates are kept.
                    if (!aggregatesInUse.contains(serial)) {
                        synchronized (aggregatesInUse) {
                            if (!aggregatesInUse.contains(serial)) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("    keep aggregate '" + info.path + "' (serial=" + serial + ") because required by file '" + file + "'");
                                }
                                aggregatesInUse.add(serial);
                            }
                        }
                    }

                    // The sorted set drops duplicate names within one call, so each name is
                    // counted once per call.
                    toRegister.add(file);
                }
            }

            synchronized (filesInUse) {
                    filesInUse.addAll(toRegister);
                }

            filesInUseCount.addAndGet(toRegister.size());

            long totalSize = 0;
            for (String file: toRegister) {
                // Each registered file's size is asked of the file system here, after the list is
                // published, rather than taken from a precomputed map.
                totalSize += fs.size(file, false);
            }

            diskSpaceInUse.addAndGet(totalSize);
        }

        @Override
        protected void lookupFiles() throws IOException {
            if (logger.isTraceEnabled()) {
                logger.trace("Starting recursive lookup on '" + fs.debugPath() + "'");
            }

            long start = System.nanoTime();
            long filesCount = 0;
            long diskSpace = 0;
            // Each aggregate is recorded with its generation name, path, file count and byte size,
            // which removeFiles later uses to delete and to fill the removal stats.
            for (long serial: fs.getSerials()) {

                // Aggregates outside the set chosen by the constructor are left out entirely, so
                // they can never be deleted in this pass.
                if (aggregatesToCollect != null && !aggregatesToCollect.contains(serial)) {
                    continue;
                }

                WormFSDEntry entry = fs.getGenerationInfo(serial);
                long count = fs.getGenerationCount(serial);
                String name = fs.getGeneration(serial);
                long size = fs.getGenerationSize(serial);

                aggregates.put(serial, new AggregateInfo(serial, name, entry.path, count, size));

                filesCount += count;
                diskSpace += size;

                if (logger.isTraceEnabled()) {
                    logger.trace("    found aggregate file '" + entry.path + "' (serial=" + serial + ")");
                }
            }


            stats.totalNbFiles = filesCount;
            stats.totalBytes = diskSpace;

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Found in total: %d files (%s) in %d aggregates in %s", filesCount, StringUtils.bytesToString(diskSpace),
                        aggregates.size(), StringUtils.nanosecondsToString(System.nanoTime() - start)));
            }
        }

        @Override
        protected void beforeCollect() {
            collectStart = System.nanoTime();
        }

        @Override
        protected void afterCollect() {
            stats.usedNbFiles = filesInUseCount.get();
            stats.usedBytes = diskSpaceInUse.get();

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Found in use: %d files (%s) in %d aggregates in %s", filesInUseCount.get(), StringUtils.bytesToString(diskSpaceInUse.get()), aggregates.size(), StringUtils.nanosecondsToString(System.nanoTime() - collectStart)));
            }
        }

        @Override
        protected void removeFiles() throws IOException {
            // If all aggregates are in use, there is nothing to do
            if (aggregatesInUse.size() == aggregates.size()) {
                return;
            }

            long start = System.nanoTime();
            long filesCount = 0;
            long diskSpace = 0;
            int removed = 0;

            ArrayList<String> generationNames = new ArrayList<>();
            for (AggregateInfo aggregate : aggregates.values()) {
                // Deletion works per aggregate: every aggregate with no registered file is removed
                // with all of its files, and its whole file count and size go into the stats.
                if (!aggregatesInUse.contains(aggregate.serial)) {
                    generationNames.add(aggregate.name);

                    filesCount += aggregate.filesCount;
                    diskSpace += aggregate.size;

                    removed++;

                    if (logger.isDebugEnabled()) {
                        logger.debug("    removed aggregate '" + aggregate.path + "'");
                    }
                }
            }

            // All unused generations are deleted in one call.
            fs.deleteGenerations(generationNames.toArray(new String[generationNames.size()]));

            stats.removedNbFiles = filesCount;
            stats.removedBytes = diskSpace;

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Removed: %d files (%s) in %d aggregates in %s", filesCount, StringUtils.bytesToString(diskSpace), removed, StringUtils.nanosecondsToString(System.nanoTime() - start)));
            }
        }

        /**
         * Immutable snapshot of one aggregate taken during lookupFiles.
         */
        private static class AggregateInfo {
            public AggregateInfo(long serial, String name, String path, long filesCount, long size) {
                this.serial = serial;
                this.name = name;
                this.path = path;
                this.filesCount = filesCount;
                this.size = size;
            }

            final long serial;
            final String name;
            final String path;
            final long filesCount;
            final long size;
        }

        private final AggregatedWormFS fs;
        /**
         * Written under its own lock during registration and read by removeFiles once all
         * callbacks have finished.
         */
        private final Set<Long> aggregatesInUse = new HashSet<>();
        /**
         * Null means no limit; otherwise only these serials are looked up.
         */
        private final Set<Long> aggregatesToCollect;
        private final Map<Long, AggregateInfo> aggregates = new HashMap<>();
    }


    /**
     * Shutdown the garbage collector and wait for termination for 30 seconds
     */
    public void shutdown() {
        // Waits up to 30 seconds for the pool, up to 30 more after forcing it, and up to 30
        // seconds for the scheduling thread.
        shutdownAndAwaitTermination(30L);
    }

    /**
     * Shutdown the garbage collector and wait for termination (shutting down forcefully if the timeOutInSeconds is reached)
     *
     * @param timeoutInSeconds delai before forcefully shutdown
     */
    public void shutdownAndAwaitTermination(long timeoutInSeconds) {

        // don't forget to interrupt the main gc scheduling thread
        if (bgThread != null) {
            // The interrupt ends the scheduling thread's sleep or makes an ongoing pass stop at
            // its next check.
            bgThread.interrupt();
        }

        // stop accepting new collector tasks
        executor.shutdown();

        // a maximum timeoutInSeconds is given to cleanup and shutdown
        try {

            // Wait time x2 because either the executor will shutdown on time, or we'll try to kill it's subtasks, but a worst case scenario
            // will lead to the (timeoutInSeconds * 2) delay.
            if (!executor.awaitTermination(timeoutInSeconds, TimeUnit.SECONDS)) {
                // Interrupts running callbacks and drops queued ones, then waits once more.
                executor.shutdownNow();
                if (!executor.awaitTermination(timeoutInSeconds, TimeUnit.SECONDS)) {
                    logger.error("Garbage Collector shutdown did not terminate, timeout has been reached");
                }
            }

        } catch (InterruptedException ie) {
            // If the caller is interrupted while waiting, the pool is forced down, the flag is
            // restored and the scheduling thread is not joined.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            return;
        }

        // finally, we suppose the bg thread is up to its end
        if (bgThread != null) {
            try {
                // The same timeout converted to milliseconds, e.g. 30 seconds gives 30000.
                bgThread.join(TimeUnit.MILLISECONDS.convert(timeoutInSeconds, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }


	/**
	 * Task that runs one collectable's onBeforeGc against the shared context; exceptions are left
	 * to propagate so the Future reports them.
	 */
	static class CallableOnBeforeGc extends MDCAwareCallable<Void> {
		private final GarbageCollectorContext collectorCtx;
		private final Collectable collectable;

		public CallableOnBeforeGc(GarbageCollectorContext collectorCtx, Collectable collectable) {
			this.collectorCtx = collectorCtx;
			this.collectable = collectable;
		}

		@Override
		public Void _call() throws Exception {
			collectable.onBeforeGc(collectorCtx);
            return null;
		}
	}

    /**
     * Inner class so it can log through the collector's logger.
     */
    class CallableOnGcInterrupt extends MDCAwareCallable<Void> {

        @Nonnull
        private final Collectable collectable;

        @Nullable
        private final Throwable cause;

        public CallableOnGcInterrupt(@Nonnull Collectable collectable, @Nullable Throwable cause) {
            this.collectable = Preconditions.checkNotNull(collectable);
            this.cause = cause;
        }

        @Override
        public Void _call() throws Exception {
            try {
                // Exceptions are caught so that one failing collectable does not stop the
                // interrupt notification of the others.
                collectable.onGcInterrupted(cause);
            } catch (Exception e) {
                // don't break the callback lifecycle
                logger.error("Uncaught exception on 'onGcInterrupt'", e);
            }
            return null;
        }
    }

	class CallableOnAfterGc extends MDCAwareCallable<Void> {

		private final Collectable collectable;

		public CallableOnAfterGc(Collectable collectable) {
			this.collectable = collectable;
		}

		@Override
		public Void _call() throws Exception {
			try {
				collectable.onAfterGc();
			} catch (Exception e) {
                // don't break the callback lifecycle
				logger.error("Uncaught exception on 'onAfterGc'", e);
			}
			return null;
		}
	}



    /**
     * All tasks are submitted before any is awaited, so the collectables run in parallel; the
     * method returns only when all have finished or one has failed.
     */
    private void runOnBeforeGc(GarbageCollectorContext ctx) throws InterruptedException, ExecutionException {
        List<Future<Void>> futures = new ArrayList<>(collectables.size());
        for (int i = 0; i < collectables.size(); i++) {
            futures.add(executor.submit(new CallableOnBeforeGc(ctx, collectables.get(i))));
        }

        for (Future<Void> future : futures) {
            future.get();
        }
    }

    /**
     * Same fan-out as runOnBeforeGc; since each task catches its own exceptions,
     * ExecutionException is not expected from these tasks.
     */
    private void runOnAfterGc() throws InterruptedException, ExecutionException {
        long start = System.nanoTime();
        List<Future<Void>> futures = new ArrayList<>(collectables.size());
        for (int i = 0; i < collectables.size(); i++) {
            futures.add(executor.submit(new CallableOnAfterGc(collectables.get(i))));
        }

        for (Future<Void> future : futures) {
            future.get();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Waited onAfterGc callbacks for " + StringUtils.nanosecondsToString(System.nanoTime() - start));
        }
    }

    /**
     * Call the onGcInterrupted callback on all registered Collectables
     *
     * @return always returns false as suggested by the method name
     */
    private boolean runOnGcInterrupt(@Nullable Throwable cause) {
	    // Every collectable is notified even after shutdown; failures from any of them are not
	    // propagated to the caller.
	    long start = System.nanoTime();
	    List<Future<Void>> futures = new ArrayList<>(collectables.size());
	    for (int i = 0; i < collectables.size(); i++) {
            CallableOnGcInterrupt task = new CallableOnGcInterrupt(collectables.get(i), cause);
	        try {
                // Rejection happens once the executor is shut down, and then the task runs in the
                // calling thread instead.
                futures.add(executor.submit(task));
            } catch (RejectedExecutionException ree) {
	            // if the executor is already shutdown
                // run in calling thread without propagating the interruption
                // any new ones will probably be trigger at this point but we can't help it
                try {
                    task.call();
                } catch (Exception e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }

        // wait all callbacks are finished
        for (Future<Void> future : futures) {
            try {
                // Waiting continues after a failure or interruption, so the remaining callbacks
                // still get a chance to finish.
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // ignore but no further propagation (leaving all callbacks a chance to execute)
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Waited onGcInterrupt callbacks for " + StringUtils.nanosecondsToString(System.nanoTime() - start));
        }
        // Always false, so each failing branch of run() can return this call directly.
        return false;
    }

    class GcThreadFactory implements ThreadFactory {

        private final String threadName;

        public GcThreadFactory(String threadName) {
            // The placeholder is filled with the thread id, e.g. config name "disk" and id 42 give
            // "GC-disk-42", and no name gives "GC-42".
            this.threadName = "GC-" + (threadName == null ? "" : (threadName + '-')) + "%d";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(String.format(threadName, thread.getId()));
            // Exceptions escaping a pool or scheduling thread are logged rather than left to the
            // default handler.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    logger.error("Uncaught exception from " + t.getName(), e);
                }
            });
            return thread;
        }
    }

    class FixedIntervalGC extends MDCAwareRunnable {

        private final long interval;

        private final TimeUnit intervalUnit;

        FixedIntervalGC(long interval, @Nonnull TimeUnit intervalUnit) {
            this.interval = interval;
            this.intervalUnit = Preconditions.checkNotNull(intervalUnit);
        }

        public void _run() {
            // Loops until interrupted; the result of each pass is ignored, so a failed pass just
            // waits for the next interval.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Sleeping before the first pass spaces the passes by the interval plus the
                    // pass duration.
                    intervalUnit.sleep(interval);
                    GarbageCollector.this.run();
                } catch (InterruptedException e) {
                    // restore interrupt status
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * One second expressed in nanoseconds, the threshold above which a pass is logged at INFO.
     */
    private static final long ONE_THOUSAND_MS_IN_NS = 1000000000L;

    private final Logger logger = Logger.getLogger("gc.diskfiles");
	private final WormFS rootFS;
	private final List<Collectable> collectables;
	private final Object gcLock = new Object();
	/**
	 * Guarded by gcLock; true only while a pass is inside run().
	 */
	private boolean working;

	@Nullable
    private volatile GarbageCollectorStats latestRunStats = null;

    private final ThreadPoolExecutor executor;
    /**
     * Null when the interval was zero or negative, in which case passes only happen through
     * explicit run() calls.
     */
    private final Thread bgThread;
}
