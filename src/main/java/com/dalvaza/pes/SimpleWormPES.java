/*
 * Append-only event log stored on a WormFS as numbered file trios: head.N holds entry headers,
 * data.N holds entry bodies, and idx.N records, for every live file, the header offset of its last
 * committed entry. A long key packs a file number and a header offset. addEntry appends through
 * the Writer, and commit makes the current trio durable together with atoms supplied by listeners
 * and then moves on to file N+1; getEntries reads committed entries back through a Reader. Each
 * registered processor runs on its own pool thread with its own Reader state, draining target keys
 * that process() puts on its queue. Per-processor size and entry counters are shared under
 * statsLock and saved as numbered JAXB stats files, and a background thread notifies listeners
 * when size or time limits are passed. open must run first, because the Writer refuses writes
 * until it has a file number.
 */
package com.dalvaza.pes;

import com.dalvaza.bee.Queen;
import com.dalvaza.pes.v10.ObjectFactory;
import com.dalvaza.pes.v10.WormPESProcessorStats;
import com.dalvaza.pes.v10.WormPESStats;
import com.dalvaza.util.DalvazaUtils;
import com.dalvaza.util.concurrent.AbortableCountDownLatch;

import exa.io2.ByteBuffer;
import exa.io2.ByteReader;
import exa.io2.ChunkReader;
import exa.io2.DynamicBuffer;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSReader;
import exa.io2.fs.WormFSWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A PES that can be backed by a read only file system
 * Simple Writer, simple Reader
 * Extended to support processors
 */
public class SimpleWormPES implements PES {
    private static final Logger LOGGER = Logger.getLogger("exa.pes");
    private static final String STATS_FILE_BASENAME = "stats";

    /**
     * Used to end a processor: just put it in enqueue instead of a real lastKeyToRead
     */
    private static final Long PROCESSOR_POISON = Long.MIN_VALUE;
    /**
     * Returned by open and commit while nothing has been committed; process(long) ignores it
     * instead of enqueuing it as a target.
     */
    public static final long NO_COMMIT_DONE = -1;

    private final WormFS fs;
    private final String logDir;
    //The files structure represents the last written offsets for each committed file.
    private final Map<Long, Long> lastEntryOffsets = new TreeMap<Long, Long>();
    private final Map<String, WormPESProcessor> processors = new HashMap<String, WormPESProcessor>();
    /**
     * Fixed part of every head record, written as a 4-byte header length, an 8-byte body offset
     * and an 8-byte body length, followed by the header bytes themselves.
     */
    private static final long ENTRY_HEADER_SIZE = 8 + 8 + 4; // headLength + bodyOffset + bodyLength
    private Thread limitChecker =  null;
    private final Writer writer;
    private final Reader reader;
    private final ExecutorService readers;
    private final Object statsLock = new Object();
    /**
     * Stays null on a read-only file system, where open skips loading stats and processors;
     * otherwise set once by open and read or changed under statsLock.
     */
    private WormPESStats  stats = null;
    /**
     * Set by close; the limit checker tests it once per polling loop.
     */
    private volatile boolean stop = false;

    /**
     * Creates a new SIMPLE WORM PES backed by the given file system.
     *
     * @param fs the file system to use
     * @param logDir the path of the directory used to store the data and index files
     */
    public SimpleWormPES(WormFS fs, String logDir) {
        this.writer = new Writer();
        this.readers = Executors.newCachedThreadPool();
        this.reader = new Reader();
        this.fs = fs;
        this.logDir = logDir;
    }

    /**
     * Rebuilds the committed file list from the highest idx file, opens the Writer on the next
     * file number, and on a writable file system loads stats and starts one pool thread per
     * processor before starting the limit checker. Returns the key of the last committed entry of
     * the last live file, or NO_COMMIT_DONE. Example: an index listing files 3 and 4 with head.3
     * already deleted gives firstFileNo 4 and opens the Writer on file 5.
     */
    public long open(long sizeLimit, int elapsedTimeLimit, List<PESProcessor.Processor> processors) {
        String idxFile = null;
        try {
            idxFile = fs.highestFile(logDir, "idx");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        long firstFileNo = Long.MAX_VALUE;
        long curFileNo = 0;
        long lastCommittedKey = NO_COMMIT_DONE;

        if (idxFile == null) {
            LOGGER.info("No log index, creating new PES");
            firstFileNo = 0;
            curFileNo = 0;
        } else {
            WormFSReader rd = null;
            try {
                rd = fs.openFile(idxFile);
                // Index layout: a little-endian count, followed by that many pairs of file number
                // and last header offset.
                long length = rd.readLELong();
                LOGGER.debug("PES has " + length + " files");

                for (int i = 0; i < length; i++) {
                    curFileNo = rd.readLELong();
                    long lastOffset =  rd.readLELong();

                    // Files deleted by gCProcessedLogFiles can still be listed in an older index,
                    // so the presence of the head file decides whether a file is live.
                    if (!fs.exists(logDir+"/head."+curFileNo)) {
                        LOGGER.debug("Skipping removed file " + curFileNo);
                    } else {
                        if (firstFileNo == Long.MAX_VALUE) {
                            firstFileNo = curFileNo;
                        }
                        // lastEntryOffsets keeps, per live committed file in ascending order, the
                        // header offset of its last entry; the key rebuilt here ends up pointing
                        // at the last entry of the highest live file.
                        lastEntryOffsets.put(curFileNo, lastOffset);
                        lastCommittedKey = makeKey(curFileNo, lastOffset);
                    }

                }
                LOGGER.debug("First file is " + firstFileNo);
            } catch(Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e);
            } finally {
                try {
                    if (rd != null) {
                        rd.close();
                    }
                } catch(IOException e) {
                    //Ignore any error in this case
                }
            }
            // The new Writer file follows the last number listed in the index, even when that file
            // was skipped as deleted.
            curFileNo++;
        }

        try {
            writer.open(fs, logDir, curFileNo, lastCommittedKey);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        if (!fs.isReadOnly()) {
            LOGGER.info("Opened PES: current writer file " + curFileNo);
            // Load the stats and add processors
            WormPESStats stats =  null;
            try {
                debug("Loading stats...");
                stats = loadStats(fs, logDir);
                if (stats == null) {
                    debug("No existing stats.");
                    stats = new WormPESStats();
                } else {
                    debug("Found an existing stats file!");
                }
            } catch(Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }

            if (processors != null) {
                for (PESProcessor.Processor processor : processors) {
                    // A processor without a bookmark starts at offset 0 of the oldest live file. A
                    // bookmarked one restarts at its bookmark with skipFirst set, so the entry at
                    // the bookmark is read only to find the key after it and is not passed to
                    // processEntry.
                    if (processor.hasBookmark() == false) {
                        // new processor
                        processor.setNextKeyToRead(makeKey(firstFileNo, 0));
                    } else {
                        // processor that exists and was bookmarked
                        processor.setNextKeyToRead(processor.bookmark());
                        processor.setSkipFirst(true);
                    }

                    WormPESProcessor wProcessor = null;
                    WormPESProcessorStats procStats = stats.getWormPESProcessorStatsAsMap().get(processor.getId());
                    if (procStats != null) {
                        // Entries written but not committed before the last shutdown are not in
                        // the log, so the in-memory counters restart from the committed ones.
                        procStats.sizeInBytes = procStats.sizeOnFSInBytes;
                        procStats.totalEntries = procStats.totalEntriesOnFS;

                        wProcessor = new WormPESProcessor(processor, procStats);
                    } else {
                        wProcessor = new WormPESProcessor(processor);
                        // Adding the fresh stats object to the list lets bookmark and getStats
                        // find it by processor id; saveStats later rebuilds the list from the
                        // registered processors alone.
                        stats.getWormPESProcessorStats().add(wProcessor.getStats());
                    }

                    // The processor thread blocks on its queue until process() or close() enqueues
                    // a target.
                    readers.execute(wProcessor);
                    this.processors.put(wProcessor.getId(), wProcessor);
                }
            }

            this.stats = stats;
        }
        limitChecker = new Thread(new LimitChecker(sizeLimit, elapsedTimeLimit), "PES-LimitChecker");
        // Any exception that escapes the checker is treated as fatal for the whole process.
        limitChecker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                Queen.exitOnFatalError();
            }
        });
        // As a daemon, this thread alone does not keep the JVM alive; close stops it through the
        // stop flag.
        limitChecker.setDaemon(true);
        limitChecker.start();
        return lastCommittedKey;
    }

    /**
     * Shuts down in dependency order: stop the limit checker, let each processor finish the
     * targets queued ahead of the poison value, wait for the pool, then release the processor,
     * reader and writer handles. Writer.close does not call commit, so entries added since the
     * last commit are not committed here.
     */
    public void close() {
        LOGGER.info("Closing PES");
        stop = true;
		for (final WormPESProcessor processor : processors.values()) {
			// The poison value Long.MIN_VALUE goes behind any pending targets, so those are still
			// processed before the processor returns.
			processor.enqueueTarget(PROCESSOR_POISON);
		}

		if (limitChecker != null) {
			LOGGER.info("Waiting for limit checker thread to end ...");
			try {
				// The checker sleeps one second between polls, so this join can take about a
				// second after stop is set.
				limitChecker.join();
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				throw new RuntimeException(e);
	        } finally {
				limitChecker = null;
			}
		}

		LOGGER.info("Waiting for reader threads to end ...");
		if (readers != null) {
			readers.shutdown();
			try {
				// Waits with no practical time bound for every processor thread to return.
				readers.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (final WormPESProcessor processor : processors.values()) {
			try {
				processor.close();
			} catch (final Exception e) {
				LOGGER.info("Exception while closing a processor: Ignored");
			}
		}

		LOGGER.info("Closing the reader...");
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}

		LOGGER.info("Closing the writer...");
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}

        LOGGER.info("PES done");
    }


    /**
     * Header-only entry; the body is the reader of an empty DynamicBuffer.
     */
    public long addEntry(ByteBuffer header) {
        return addEntry(header, new DynamicBuffer().getReader());
    }

    /**
     * Adds the given entry at the end of the log.
     * If 'body' is null, an empty body is added.
     */
    public long addEntry(ByteBuffer header, ByteReader body) {
        // writtenBytes counts header plus body bytes but not the 20-byte fixed record, so it is
        // smaller than the growth of Writer.getSize, which does count that record.
        long writtenBytes = writer.write(header, body);

        synchronized(statsLock) {
            // Every processor's pending counters grow with each entry; bookmark later subtracts
            // what the processor reports as processed.
            for (WormPESProcessor processor : processors.values()) {
                processor.getStats().sizeInBytes += writtenBytes;
                processor.getStats().totalEntries++;
            }
        }

        // Key made from the file number and head offset at which write placed this entry.
        return writer.getLastWrittenKey();
    }

    public Iterable<Entry> getEntries(long key) {
        // Long.MAX_VALUE as the upper bound makes the iterator stop at the last committed key.
        return getEntries(key, Long.MAX_VALUE);
    }

    public Iterable<Entry> getEntries(long first, long last) {
        return reader.getEntry(first, last);
    }

    /**
     * Does nothing when the Writer holds no uncommitted bytes. Otherwise it commits the current
     * file trio, folds pending counters into the on-file-system ones, optionally saves stats, and
     * deletes files that every processor has bookmarked past. Returns the last committed key,
     * which after a successful commit is the key of the last entry written.
     */
    public long commit(boolean saveStats) {
        if (writer.getSize() > 0) {
            info("Committing " + writer.getSize() + " bytes, lastWritten = " + writer.getLastWrittenKey());
            try {
                writer.commit(fs, logDir, lastEntryOffsets);

                synchronized(statsLock) {
                    for (WormPESProcessor processor : processors.values()) {
                        // Adding the difference makes sizeOnFSInBytes equal sizeInBytes; for
                        // example, 500 on the file system and 800 in memory gives 500 + 300 = 800.
                        processor.getStats().sizeOnFSInBytes += (processor.getStats().sizeInBytes - processor.getStats().sizeOnFSInBytes);
                        processor.getStats().totalEntriesOnFS += (processor.getStats().totalEntries - processor.getStats().totalEntriesOnFS);
                    }
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }

            if (saveStats) {
                saveStats();
            }

            // The idx file just committed still lists any files deleted here; open copes with that
            // by checking for each head file.
            gCProcessedLogFiles();
        } else {
            debug("Nothing to commit, '" + writer.getSize() + "' bytes written");
        }

        return  writer.getLastCommittedKey();
    }

    /**
     * Will process all processors, process queue with operator target = last committed key
     */
    public long process() {
        return process(writer.getLastCommittedKey());
    }

    /**
     * Will process all processors, process queue with operator target = given parameter
     *
     * @param key       The key that will be the target of all processors
     * @return   returns that key
     */
    public long process(long key) {
        // NO_COMMIT_DONE means nothing has been committed yet, so there is no target for
        // processors to reach.
        if (key != NO_COMMIT_DONE) {
            for (WormPESProcessor processor : processors.values()) {
                processor.enqueueTarget(key);
            }
        }
        return key;
    }

    public void addListener(PESListener listener) {
        writer.addListener(listener);
    }

    public boolean  removeListener(PESListener listener) {
        return writer.removeListener(listener);
    }

    public WormPESStats getStats() {
        WormPESStats stats;
        synchronized (statsLock) {
            stats = this.stats;
        }

        return stats;
    }

    /**
     * Records that one processor has handled entries up to key, and subtracts its processed counts
     * from both its in-memory and committed counters, so the stats keep only what is still
     * pending. Example: 1000 pending entries with 300 processed leave 700. Throws
     * NullPointerException for an unknown processor id.
     */
    public void bookmark(final String processorId, final long key, final long totalProcessedEntries, final long totalProcessedBytes) {
    	WormPESProcessor proc = processors.get(processorId);
        if (proc != null) {
            synchronized(statsLock) {
                WormPESProcessorStats procStats = stats.getWormPESProcessorStatsByProcessorId(processorId);
                if (procStats != null) {
                    procStats.totalEntries =  procStats.totalEntries - totalProcessedEntries;
                    procStats.totalEntriesOnFS = procStats.totalEntriesOnFS - totalProcessedEntries;
                    procStats.sizeOnFSInBytes = procStats.sizeOnFSInBytes - totalProcessedBytes;
                    procStats.sizeInBytes = procStats.sizeInBytes - totalProcessedBytes;
                } else {
                    throw new NullPointerException("Processor stats not found. Unknown processor identifier  ['" + processorId + "'].");
                }
            }
            // The bookmark is stored on the wrapped processor, where gCProcessedLogFiles and the
            // restart logic in open read it.
            proc.bookmark(key);
        } else {
            throw new NullPointerException("Processor not found. Invalid processor identifier ['" + processorId + "'].");
        }
    }

    public void saveStats() {
        synchronized(statsLock) {
            try {
                debug("Saving stats...");
                // Each save writes a new generation, one above the highest existing stats number,
                // rather than overwriting; loadStats reads the highest one.
                long curGen = fs.highestFileNumber(logDir, STATS_FILE_BASENAME, true);
                WormFSWriter writer = fs.newFile(new StringBuilder().append(logDir).append(File.separator).append(STATS_FILE_BASENAME).append(".").append(curGen + 1).toString());
                WormPESStats stats = new WormPESStats();

                // Copies are taken under statsLock, so the saved snapshot agrees with concurrent
                // addEntry and commit updates; stats of processors not registered in this run are
                // not carried over.
                for (WormPESProcessor processor : processors.values()) {
                    if (processor.getStats() != null) {
                        stats.getWormPESProcessorStats().add(new WormPESProcessorStats(processor.getStats()));
                    }
                }

                JAXBElement<WormPESStats> jStatsClone = ObjectFactory.createWormPESStats(stats);
                JAXBContext jCtx = JAXBContext.newInstance("com.dalvaza.pes.v10");
                Marshaller marshaller = jCtx.createMarshaller();
                marshaller.marshal(jStatsClone, writer.writer().stream());
                // The stats file is written through the WormFS commit, like the log files.
                fs.commitFiles(new WormFSWriter[]{writer});
                debug("Stats saved!");
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Packs the file number into the high 32 bits and the head offset into the low 32 bits, so the
     * offset must stay below 2^32. Example: file 3 and offset 40 give 3 * 2^32 + 40 = 12884901928;
     * keys therefore order first by file, then by offset.
     */
    protected static long makeKey(long file, long headerOffset) {
        return  file << 32 | headerOffset;
    }

    /**
     * Arithmetic shift that returns the high 32 bits; 12884901928 gives 3.
     */
    protected static long getFile(long key) {
        return  key >> 32;
    }

    /**
     * Keeps the low 32 bits; 12884901928 gives 40.
     */
    protected static long getOffset(long key) {
        return  key & 0xFFFFFFFFL;
    }

    /**
     * Returns the highest-generation stats file unmarshalled, or null when none exists; the reader
     * is closed quietly even when unmarshalling throws.
     */
    public static WormPESStats loadStats(WormFS fs, String logDir) throws Exception {
        String statsFile = fs.highestFile(logDir, STATS_FILE_BASENAME);
        if (statsFile != null) {
            WormFSReader reader = null;
            JAXBContext jCtx = JAXBContext.newInstance("com.dalvaza.pes.v10");
            Unmarshaller unm = jCtx.createUnmarshaller();
            try {
                reader = fs.openFile(statsFile);
                JAXBElement<WormPESStats> jStats = (JAXBElement<WormPESStats>)unm.unmarshal(reader.stream());
                return jStats.getValue();
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return null;
    }

    private void debug(String s) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(s);
        }
    }

    private void info(String s) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(s);
        }
    }

    private void error(String s, Throwable t) {
        LOGGER.error(s, t);
    }

    private void trace(String s) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(s);
        }
    }

    /**
     * Finds the lowest file that any processor's bookmark points into, and deletes the head, data
     * and idx files numbered below it. A processor without a bookmark, or no processors at all,
     * leaves the limit at Long.MAX_VALUE, and then nothing is deleted. Example: bookmarks in files
     * 5 and 7 remove the listed files 0 to 4; file 5 is kept because a restart rereads the
     * bookmarked entry.
     */
    private void gCProcessedLogFiles() {
        // compute the first file to keep according the processed log files
        long firstUncollectableFile = Long.MAX_VALUE;

        for (WormPESProcessor processor : processors.values()) {
            if (processor.hasBookmark()) {
                long bookmarkFile = getFile(processor.bookmark());
                if (bookmarkFile < firstUncollectableFile) {
                    firstUncollectableFile = bookmarkFile;
                }
            } else {
                // One processor without a bookmark may still need everything from the oldest file,
                // so collection is abandoned.
                firstUncollectableFile = Long.MAX_VALUE;
                break;
            }
        }

        if ((firstUncollectableFile != 0) && (firstUncollectableFile != Long.MAX_VALUE)) {
            debug("GC-ing the log, until file " + (firstUncollectableFile - 1));
            // delete log files < firstUncollectableFile
            List<Long> fileNoToRemove = new ArrayList<Long>();
            for (long fileNo : lastEntryOffsets.keySet()) {
                if (fileNo < firstUncollectableFile) {
                    debug("Removing log file " + fileNo);
                    fileNoToRemove.add(fileNo);
                    try {
                        fs.unlink(new String[]{logDir+"/head."+fileNo,logDir+"/data."+fileNo, logDir+"/idx."+fileNo});
                    } catch(IOException e) {
                        LOGGER.error(e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
            }

            // Removal happens after the loop because changing the TreeMap while iterating its key
            // set would throw ConcurrentModificationException.
            for (long fileNo: fileNoToRemove) {
                lastEntryOffsets.remove(fileNo);
            }
        }
    }

    /**
     * Polls the Writer once per second and calls notifyLimitReached while uncommitted data exceeds
     * sizeLimit bytes or the last commit is older than delayLimit milliseconds. It never commits
     * by itself, so the notice repeats every second until something commits. A zero or negative
     * limit disables that check.
     */
    private final class LimitChecker implements Runnable {
        private static final int LIMIT_CHECK_IN_S = 1;
        private long sizeLimit = Long.MAX_VALUE;
        private int delayLimit = Integer.MAX_VALUE;

        public LimitChecker(long sizeLimit, int delayLimit)  {
            if (delayLimit > 0) {
                this.delayLimit = delayLimit;
            }

            if (sizeLimit > 0) {
                this.sizeLimit = sizeLimit;
            }
        }

        public void run() {
            while (!stop) {
                boolean hasEntries = writer.getSize() > 0;
                boolean hasReachedSizeLimit = hasEntries && writer.getSize() > sizeLimit;
                // The commit clock is reset each time the Writer opens a file, which every commit
                // does, so this measures the time since the last commit or startup.
                boolean hasReachedDelayLimit = hasEntries && ((System.currentTimeMillis() - writer.getLastCommitTimeInMS()) > delayLimit);


                if (hasReachedSizeLimit || hasReachedDelayLimit) {
                    info("Limit reached [size? "+hasReachedSizeLimit+", delay? "+hasReachedDelayLimit+"]");
                    writer.notifyLimitReached();
                }
                DalvazaUtils.unsafeSleep(LIMIT_CHECK_IN_S * 1000L);
            }
        }
    }

    /**
     * Appends entries to the current head and data files and tracks write positions. write,
     * commit, open, close and listener changes are synchronized on the Writer, so a commit blocks
     * writers until its listener callbacks finish.
     */
    private class Writer {
        private final List<PESListener> listeners = new ArrayList<PESListener>();
        private final ExecutorService readersCallbacks = Executors.newCachedThreadPool();
        /**
         * fileNo -1 marks a Writer that is not open; both keys start at NO_COMMIT_DONE.
         */
        private long fileNo, lastCommitTimeInMS, lastCommittedKey, lastWrittenKey;
        /**
         * hTell is the next head offset, which becomes the low half of the next key; dTell is the
         * next data offset, stored in each head record.
         */
        private int hTell;
        /**
         * totalWrittenBytes is the head plus data bytes of the current file; it is reset whenever
         * a new file is opened.
         */
        private long dTell, totalWrittenEntries, totalWrittenBytes;
        private WormFSWriter headWriter, bodyWriter, idxWriter;

        public Writer() {
            fileNo = -1;
            lastCommitTimeInMS = 0;
            lastCommittedKey = NO_COMMIT_DONE;
            lastWrittenKey = NO_COMMIT_DONE;

            hTell = 0;
            dTell = 0;

            totalWrittenEntries = 0;
            totalWrittenBytes = 0;

            headWriter = null;
            bodyWriter = null;
            idxWriter = null;
        }

        public synchronized void addListener(PESListener listener) {
            listeners.add(listener);
        }

        public synchronized boolean  removeListener(PESListener listener) {
            return listeners.remove(listener);
        }

        /**
         * Starts a new file trio at fileNo with zeroed positions and counters. On a read-only file
         * system no file writers are created and the commit clock is not reset.
         */
        public synchronized void open(WormFS fs, String logDir, long fileNo, long lastCommittedKey) throws IOException {
            this.lastWrittenKey = NO_COMMIT_DONE;
            this.fileNo = fileNo;

            this.hTell = 0;
            this.dTell = 0;

            this.totalWrittenEntries = 0;
            this.totalWrittenBytes = 0;

            if (!fs.isReadOnly()) {
                headWriter = fs.newFile(logDir+"/head."+fileNo);
                bodyWriter = fs.newFile(logDir+"/data."+fileNo);
                idxWriter = fs.newFile(logDir+"/idx."+fileNo);
                lastCommitTimeInMS = System.currentTimeMillis();
            }

            // The caller supplies the last committed key: the value rebuilt from the index at
            // startup, or the last written key after a commit.
            this.lastCommittedKey = lastCommittedKey;
        }

        public long getLastCommitTimeInMS() {
            return lastCommitTimeInMS;
        }

        public long getLastCommittedKey() {
            return lastCommittedKey;
        }

        public long getLastWrittenKey() {
            return lastWrittenKey;
        }

        public long getSize() {
            return totalWrittenBytes;
        }

        public long getFileNo() {
            return fileNo;
        }

        /**
         * Commits in three steps while holding the Writer lock. First it runs every listener's
         * onBeforeCommit in parallel and gathers the atoms they return. Next it commits those
         * atoms together with the head, data and idx writers. Last it runs every onAfterCommit in
         * parallel and opens the next file number. A failure reported through a latch becomes a
         * RuntimeException; an interrupt restores the flag and the commit carries on.
         */
        public synchronized void commit(WormFS fs, String logDir, Map<Long, Long> lastEntryOffsets) throws IOException {
            List<WormFSAtom> wFSAtoms = new ArrayList<WormFSAtom>();
            final Object wFSAtomsLock = new Object();

            // One count per listener; a throwing listener aborts the latch with its error instead
            // of counting down.
            final AbortableCountDownLatch latch = new AbortableCountDownLatch(listeners.size());
            for (final PESListener listener : listeners) {
                readersCallbacks.submit(new Runnable() {
                    public void run() {
                        List<WormFSAtom> additionalAtoms = null;
                        try {
                            additionalAtoms = listener.onBeforeCommit();
                            if (additionalAtoms != null) {
                                synchronized(wFSAtomsLock) {
                                   // Callbacks run on several pool threads, so additions to the
                                   // shared atom list go through wFSAtomsLock.
                                   wFSAtoms.addAll(additionalAtoms);
                                }
                            }
                            latch.countDown();
                        }
                        catch(Throwable t) {
                            latch.abort(t);
                        }
                    }
                });
            }

            try {
                latch.await();
            } catch(InterruptedException e) {
                // Re-raise the current interruption
                Thread.currentThread().interrupt();
            } catch(Throwable e) {
                // Other errors are fatal
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
            // idx file
            Set<Long> fileNos = lastEntryOffsets.keySet();
            // The count adds one for the current file, which is not yet in lastEntryOffsets; the
            // earlier files follow in ascending order from the TreeMap.
            idxWriter.writer().writeLELong(fileNos.size() + 1);
            for (Long fileNo: fileNos) {
                idxWriter.writer().writeLELong(fileNo);
                idxWriter.writer().writeLELong(lastEntryOffsets.get(fileNo));
            }

            // Current file
            idxWriter.writer().writeLELong(this.fileNo);
            // The stored offset is where the last entry's head record begins, not the end of the
            // file; Reader compares against it to detect the last entry.
            idxWriter.writer().writeLELong(getOffset(lastWrittenKey));

            wFSAtoms.add(headWriter);
            wFSAtoms.add(bodyWriter);
            wFSAtoms.add(idxWriter);
            // Listener atoms and this file's head, data and idx writers are committed in a single
            // call.
            fs.commitAtoms(wFSAtoms);

            // The file becomes readable through lastEntryOffsets only after commitAtoms returned
            // without throwing.
            lastEntryOffsets.put(this.fileNo, getOffset(lastWrittenKey));

            final AbortableCountDownLatch latch1 = new AbortableCountDownLatch(listeners.size());
            for (final PESListener listener : listeners) {
                readersCallbacks.submit(new Runnable() {
                    public void run() {
                        try {
                            // These fields still hold the committed file's values, because the
                            // next file is opened only after every callback has finished, and
                            // write cannot run while commit holds the lock.
                            listener.onAfterCommit(lastWrittenKey, totalWrittenEntries, totalWrittenBytes);
                            latch1.countDown();
                        } catch(Throwable t) {
                            latch1.abort(t);
                        }
                    }
                });
            }
            try {
                latch1.await();
            } catch(InterruptedException e) {
                // Re-raise the current interruption
                Thread.currentThread().interrupt();
            } catch(Throwable e) {
                // Other errors are fatal
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }

            // Open next file
            open(fs, logDir, this.fileNo + 1, lastWrittenKey);

            // lastCommittedKey is now the former lastWrittenKey, set by the open call above, which
            // also reset getSize to 0.
            debug("Last committed key: " + lastCommittedKey);
        }

        /**
         * Appends one entry and returns its header plus body byte count. Example: a 10-byte header
         * and 100-byte body at hTell 0 and dTell 0 gets key makeKey(fileNo, 0), moves hTell to 30
         * and dTell to 100, sets getSize to 130 and returns 110.
         */
        public synchronized long write(ByteBuffer header, ByteReader body) {
            if (fileNo == -1) {
                throw new RuntimeException("Writer is not opened");
            }
            // The key is taken before writing, so it points at the start of this entry's head
            // record.
            lastWrittenKey = makeKey(fileNo, hTell);
            long written = 0;

            try {
                headWriter.writer().writeLEInt((int)header.length());
                headWriter.writer().writeLELong(dTell);

                if (body != null) {
                    // The body is piped here because its length is known only afterwards, and that
                    // length is written next into the head record.
                    written =body.pipeBytes(bodyWriter.writer());
                }

                headWriter.writer().writeLELong(written);
                headWriter.writer().writeBytes(header);

                trace("Write key="+ lastWrittenKey +", hO="+hTell+", hL="+header.length() +", dO="+dTell+", dL="+written);

                hTell += ENTRY_HEADER_SIZE + header.length();
                dTell += written;

                // Derived from the positions rather than incremented, so it always equals the head
                // plus data bytes of this file.
                totalWrittenBytes = hTell+dTell;
                totalWrittenEntries++;
            } catch (IOException e) {
                error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }

            return header.length()+written;
        }

        /**
         * Runs on the limit checker thread, without the Writer lock.
         */
        public void notifyLimitReached() {
            for (PESListener listener : listeners) {
                listener.onLimitReached();
            }
        }

        /**
         * Closes the open writers without committing them and shuts down the callback pool; after
         * this, write fails because fileNo is -1 again.
         */
        public synchronized void close() throws IOException {
            fileNo = -1;
            lastWrittenKey = NO_COMMIT_DONE;
            lastCommittedKey = NO_COMMIT_DONE;
            lastCommitTimeInMS = 0;

            hTell = 0;
            dTell = 0;

            totalWrittenBytes = 0;
            totalWrittenEntries = 0;

            if (headWriter != null) {
                headWriter.close();
            }
            headWriter = null;

            if (bodyWriter != null) {
                bodyWriter.close();
            }
            bodyWriter = null;

            if (idxWriter != null) {
                idxWriter.close();
            }
            idxWriter = null;
            readersCallbacks.shutdown();
        }
    }

    /**
     * Reads entries by key while keeping one head file and one data file open with their current
     * positions, and seeks only when the wanted position differs, so sequential reads avoid seeks.
     * Every iterator from getEntries shares this one instance, and every Entry it fills shares one
     * ChunkReader as its body, which the next read re-targets.
     */
    private class Reader {
        private WormFSReader headReader;
        private WormFSReader bodyReader;
        private ChunkReader chunkReader;
        /**
         * Long.MAX_VALUE means no file is open yet, so the first getEntry opens one.
         */
        private long fileNo = Long.MAX_VALUE;
        /**
         * headRead and bodyRead are the current positions of the two file readers; fileLastOffset
         * is the header offset of the last committed entry in the open file.
         */
        private long headRead, bodyRead, fileLastOffset;

        private final class EntryIterable implements Iterable<Entry> {
            private final long first;
            private final long last;

            public EntryIterable(long first, long last) {
                this.first = first;
                this.last = last;
            }

            public Iterator<Entry> iterator() {
                return new EntryIterator(first, last);
            }
        }

        private final class EntryIterator implements Iterator<Entry> {
            long key, last;

            public EntryIterator(long first, long last) {
                this.key = first;
                this.last = last;
            }

            /**
             * An entry is available while the key is within the bound, its head file is open or
             * still exists, and, for unbounded iteration, the key has been committed. Files
             * deleted by collection therefore end iteration instead of causing a read error.
             */
            public boolean hasNext() {
                // Get the corresponding file number
                long file = getFile(key);
                // If within reader limits
                boolean hasNext =  (key <= last) &&
                // ...and the file is still open at the reader
                        (fileNo == file || fs.exists(logDir+"/head."+getFile(key))) &&
                // ...and, without an upper limit, the key has already been committed
                        ( last != Long.MAX_VALUE || (key <= writer.getLastCommittedKey()));
                return  hasNext;
            }

            /**
             * getEntry fills the Entry and returns the key of the following entry, which becomes
             * the iterator's position.
             */
            public Entry next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                Entry e = new Entry();
                e.key = key;
                key = getEntry(key, e);
                return e;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        public Iterable<Entry> getEntry(long first, long last) {
            return new EntryIterable(first, last);
        }

        /**
         * Reads the entry at key entry into toRead and returns the next key. That is the next
         * record in the same file, or offset 0 of the next file when this was the file's last
         * committed entry and the writer has moved past it, or 0 otherwise. Example: with
         * fileLastOffset 30, an entry at offset 0 with a 10-byte header gives 0 + 10 + 20 = 30,
         * which is not above 30, so the next key is offset 30 of the same file.
         */
        public long getEntry(long entry, Entry toRead) {
            long entryFileNo = getFile(entry), entryHeaderOffset =  getOffset(entry);
            debug("Seeking entry key "+entry + " -> file "+entryFileNo+" offset "+entryHeaderOffset);

            try {
                // If we have to change the reader file
                if (fileNo != entryFileNo) {
                    close();
                    fileNo = entryFileNo;
                    try {
                        open(fs, logDir);
                    } catch (IOException e) {
                        // Reset so the next call retries the open instead of treating this file as
                        // open.
                        fileNo = Long.MAX_VALUE;
                        throw e;
                    }
                    // Only committed files have an offset recorded here; it marks where the last
                    // entry begins.
                    fileLastOffset = lastEntryOffsets.get(fileNo);
                }

                // Set position to header
                if (headRead != entryHeaderOffset) {
                    trace("Seeking header " + headRead + " -> " + entryHeaderOffset);
                    headReader.seekTo(entryHeaderOffset);
                    headRead = entryHeaderOffset;
                }

                // Read header
                int entryHeaderLength = headReader.readLEInt();
                long entryBodyOffset = headReader.readLELong();
                long entryBodyLength = headReader.readLELong();
                headReader.readBytes(toRead.head, entryHeaderLength);
                headRead += ENTRY_HEADER_SIZE + entryHeaderLength;

                // Set body position
                if(bodyRead != entryBodyOffset) {
                    trace("Seeking body " + bodyRead + " -> " + entryBodyOffset);
                    bodyReader.seekTo(entryBodyOffset);
                    bodyRead = entryBodyOffset;
                }
                // The body is limited to this entry's length on the shared ChunkReader, so it
                // stays valid only until the next read.
                chunkReader.setChunk(entryBodyLength);
                toRead.streamSize = entryBodyLength;
                toRead.body = chunkReader;

                // Return the next key, or 0 if there isn't one yet
                if (entryHeaderOffset + entryHeaderLength + ENTRY_HEADER_SIZE > fileLastOffset) {
                    // Only the last entry, which begins exactly at fileLastOffset, makes the sum
                    // above exceed it; a file below the writer's current one continues at offset 0
                    // of the next file.
                    if(fileNo < writer.getFileNo()) {
                        return makeKey(fileNo + 1, 0);
                    } else {
                        return 0;
                    }
                } else {
                    return makeKey(entryFileNo, headRead);
                }
            } catch (IOException e) {
                error("Entry: "+entry+" -- "+e.getMessage(),e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Replaces any open files with the head and data files of the current fileNo and rewinds
         * both positions to 0.
         */
        public void open(WormFS fs, String logDir) throws IOException {
            if (headReader != null) {
                headReader.close();
            }
            if (bodyReader != null) {
                bodyReader.close();
            }
            headReader = fs.openFile(logDir+"/head."+fileNo);
            bodyReader = fs.openFile(logDir+"/data."+fileNo);
            chunkReader = new ChunkReader(bodyReader);
            headRead = 0;
            bodyRead = 0;
        }

        /**
         * Leaves fileNo unchanged; getEntry sets it right after calling this when it switches
         * files.
         */
        public void close() throws IOException{
            if (headReader != null) {
                headReader.close();
            }
            headReader = null;

            if (chunkReader != null) {
                chunkReader.close();
            }

            bodyReader = null;
            chunkReader = null;
        }

        /**
         * Releases the file handles if the Reader is garbage-collected without being closed.
         */
        protected void finalize() {
            try {
                close();
            } catch(IOException e) {
                error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs one processor on a pool thread with its own Reader state, so its reads do not move the
     * shared Reader used by getEntries. Target keys arrive on an unbounded queue; each target is
     * processed from the next unread key up to and including the entry at the target, between a
     * beforeProcess and an afterProcess call.
     */
    private  class WormPESProcessor extends Reader implements PESProcessor, Runnable {
        private final BlockingQueue<Long> queue;
        private final PESProcessor.Processor processor;
        private final WormPESProcessorStats stats;

        public WormPESProcessor(Processor processor) {
            this(processor, new WormPESProcessorStats()
                    .withProcessorId(processor.getId())
                    .withSizeInBytes(0L)
                    .withSizeOnFSInBytes(0L)
                    .withTotalEntries(0L)
                    .withTotalEntriesOnFS(0L));
        }

        public WormPESProcessor(Processor processor, WormPESProcessorStats stats) {
            super();
            this.processor = processor;
            this.queue = new LinkedBlockingQueue<Long>();
            this.stats = stats;
        }

        public WormPESProcessorStats getStats() {
            return stats;
        }

        public void enqueueTarget(long targetKey) {
            queue.add(targetKey);
        }

        /**
         * When idle, it takes a target and resets the processed counters, then returns on poison
         * or skips any target not beyond the bookmark. While processing, it reads one entry per
         * loop turn until the next key passes the target, then reports through afterProcess and
         * goes idle. Example: next key makeKey(2,0) and target makeKey(3,60) read all of file 2,
         * then file 3 up to its entry at offset 60.
         */
        public void run() {
            boolean processingStarted = false;
            long targetKey = PROCESSOR_POISON;

            while (!Thread.currentThread().isInterrupted()) {
                if (!processingStarted) {
                    try {
                        targetKey = queue.take();
                        this.processor.totalProcessedBytes = 0;
                        this.processor.totalProcessedEntries = 0;

                        if (targetKey == PROCESSOR_POISON) {
                            info("Processor "+processor.getId()+" closing");
                            this.processor.onClose();
                            return;
                        }
                        else if (targetKey <= this.bookmark()) {
                            debug("Discarded next target [ target < bookmark ]");
                            continue;
                        }
                    } catch (InterruptedException e) {
                        // Re interrupt ourselves
                        Thread.currentThread().interrupt();
                        // The restored flag ends the while loop, so an interrupted processor exits
                        // without calling onClose.
                        continue;
                    }
                }

                if (!processingStarted) {
                    this.processor.beforeProcess();
                    processingStarted = true;
                }

                // Keys order by file and then by offset, so a next key above the target means
                // every entry up to the target has been read.
                if (this.processor.getNextKeyToRead() > targetKey) {
                    // We've processed everything we can
                    this.processor.afterProcess(targetKey, this.processor.totalProcessedEntries, this.processor.totalProcessedBytes);
                    processingStarted = false;
                    continue;
                }


                // Read entry
                Entry e = new Entry();
                long nextEntry = getEntry(processor.getNextKeyToRead(), e);


                // Consumed once, on the first entry read after a bookmarked restart; that entry is
                // neither processed nor counted.
                if (this.processor.isSkipFirst()) {
                    this.processor.setSkipFirst(false);
                } else {
                    this.processor.processEntry(processor.getNextKeyToRead(), e.head, e.body);
                    this.processor.totalProcessedEntries++;
                    this.processor.totalProcessedBytes += e.sizeInBytes();
                }

                // The key returned by getEntry becomes the position for the next turn, whether or
                // not the entry was passed on.
                this.processor.setNextKeyToRead(nextEntry);
            }
        }

        // We need to pass all calls to the processor to be able to write a completely white-box processor.

        @Override
        public String getId() {
            return processor.getId();
        }

        @Override
        public void bookmark(long key) {
            processor.bookmark(key);
        }

        @Override
        public long bookmark() {
            return processor.bookmark();
        }

        @Override
        public boolean hasBookmark() {
            return processor.hasBookmark();
        }

        @Override
        public long getNextKeyToRead() {
            return processor.getNextKeyToRead();
        }

        @Override
        public void setNextKeyToRead(long nextKeyToRead) {
            processor.setNextKeyToRead(nextKeyToRead);
        }

        @Override
        public boolean isSkipFirst() {
            return processor.isSkipFirst();
        }

        @Override
        public void setSkipFirst(boolean skipFirst) {
            processor.setSkipFirst(skipFirst);
        }

        @Override
        public void beforeProcess() {
            processor.beforeProcess();
        }

        /**
         * Reads the wrapped processor's counters, which run() resets whenever it takes a new
         * target.
         */
        @Override
        public long totalProcessedEntries() {
            return processor.totalProcessedEntries;
        }

        @Override
        public long totalProcessedBytes() {
            return processor.totalProcessedBytes;
        }

        @Override
        public void afterProcess(long lastProcessedKey, long totalProcessedEntries, long totalProcessedBytes) {
            processor.afterProcess(lastProcessedKey, totalProcessedEntries, totalProcessedBytes);
        }

        @Override
        public void processEntry(long key, ByteBuffer header, ByteReader data) {
            processor.processEntry(key, header, data);
        }

        @Override
        public void onClose() {
            processor.onClose();
        }
    }
}
