package com.dalvaza.gds.service;

import com.dalvaza.gni.GNI;

import exa.io2.ByteReader;
import exa.io2.ByteWriter;
import exa.io2.Comparator;
import exa.io2.FileByteReader;
import exa.io2.atom.FPIStream;
import exa.io2.atom.FPOStream;
import exa.io2.atom.SorterMerger;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to write journal entries of a region to filesystem.
 *
 * Journal files are written under rootPath / tableName / journal and are
 * replayed through the region flusher when a new instance is created.
 *
 */
public class JournalRegionBuilder {

    public static final byte PUT         = (byte)1;
    public static final byte REMOVE      = (byte)2;

    /**
     * The journal left by an earlier run is replayed and removed here, so it is done before any
     * new entry is written. syncInterval must not be 0, or the modulo in put and remove throws
     * ArithmeticException.
     */
    public JournalRegionBuilder(WormFS fs, String rootPath, String tableName, RegionFlusher flusher, int syncInterval) {
        this.fs = fs;
        this.rootPath = rootPath;
        this.tableName = tableName;
        this.flusher = flusher;
        this.syncInterval = syncInterval;
        restore();
    }

    public void restore() {
        lg.debug("Restore journal log entries of table " + tableName);
        final File absoluteDir = new File(rootPath + File.separator + tableName + File.separator + "journal");
        if(!absoluteDir.exists()) {
            // No journal directory, nothing to restore
            lg.debug("Journal is empty, restore done for table " + tableName);
            return;
        }

        // A tmp directory left by an interrupted restore is removed first, so its old files do not
        // mix with this merge.
        String dirPath = tableName + "/journal/tmp";

        if (new File(rootPath + "/" + dirPath).exists()) {
            FileUtils.deleteQuietly(new File(rootPath + "/" + dirPath));
        }

         /*
         * At each restart we run the following steps :
         * 1) delete the intermediate files
         * 2) merge all the journal files into intermediate one
         * 3) flush the intermediate file
         * 4) delete the journal files
         * The journal files are deleted only at the end, so a restart
         * during any of these steps replays them again
         * */
        final int[] counts = new int[2];
        final boolean[] empty = { true };
        SorterMerger sorter = new SorterMerger(fs, dirPath, Comparator.AtomKey, BUFFER_SIZE) {
            @Override
            protected void pushSort(SorterMerger.SorterMergerProcessor input) {
                String[] files = absoluteDir.list();
                Arrays.sort(files); // oldest first: the last record pushed for a key wins
                for (String file : files) {
                    // Only entries named "file..." are journals; the tmp directory and anything
                    // else are skipped.
                    if (file.startsWith("file")) {
                        lg.info("Start restore journal file " + file + " in table " + tableName);
                        try {
                            FileByteReader br = new FileByteReader(absoluteDir.getAbsolutePath() + File.separator + file);
                            int added = JournalRegionBuilder.restoreNative(br, input);
                            if (empty[0] && added > 0) {
                                empty[0] = false;
                            }
                            // Both counters get the same number and are passed together to the
                            // flusher.
                            counts[0] += added;
                            counts[1] += added;
                            br.close();
                        } catch (Exception e) {
                            lg.warn(e);
                            // pushSort cannot throw checked exceptions, so failures are wrapped.
                            // This aborts the restore before the journal directory is deleted, so
                            // the files are replayed on the next start.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        };

        try {
            sorter.sort(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // the merged file is written by sort(), once pushSort has returned
        if (!empty[0]) {
            lg.info("Flush the sorted journal files of table " + tableName);

            FPIStream merged;
            try {
                merged = FPIStream.build(JournalRegionBuilder.this.fs, dirPath + "/merged");
            } catch (Exception  e) {
                throw new RuntimeException(e);
            }

            flusher.flush(merged, counts[0], counts[1]);

            lg.info("Flush done, end restoring table " + tableName);
        }

        // Reached only when the merge and any flush succeeded; an empty journal is deleted too.
        FileUtils.deleteQuietly(absoluteDir);
    }

    /**
     * Put a key in the Journal.
     *
     * @param key
     * @param value
     */
    public synchronized void put(byte[] key, byte[] value) throws IOException {
        if (writer == null) {
            // max(stamp + 1, now) makes names strictly increasing even within one millisecond or
            // if the clock steps back: with stamp 1000 and now 1000 the file is file.1001.
            currentJournal = "/" + tableName + "/journal/file." + (stamp = Math.max(stamp + 1, System.currentTimeMillis()));
            writer = fs.newFile(currentJournal);
        }
        ByteWriter w = writer.writer();
        putNative(w, key, value);
        // total counts entries since the last flush(); every syncInterval entries the file is
        // committed and the next entry starts a new file.
        if(++total % syncInterval == 0) {
            commit();
        }
    }

    /**
     * Mark that the current key is deleted
     *
     * @param key the key to mark as Deleted
     * @throws java.io.IOException
     */
    public synchronized void remove(byte[] key) throws IllegalStateException, IOException {
        if (writer == null) {
            currentJournal = "/" + tableName + "/journal/file." + (stamp = Math.max(stamp + 1, System.currentTimeMillis()));
            writer = fs.newFile(currentJournal);
        }
        ByteWriter w = writer.writer();
        removeNative(w, key);
        if(++total % syncInterval == 0) {
            commit();
        }
    }

    /**
     * Put a keyFP in the Journal.
     *
     * @param keyFP
     * @param value
     */
    public synchronized void putFP(long keyFP, byte[] value) throws IOException {
        if (writer == null) {
            currentJournal = "/" + tableName + "/journal/file." + (stamp = Math.max(stamp + 1, System.currentTimeMillis()));
            writer = fs.newFile(currentJournal);
        }
        ByteWriter w = writer.writer();
        putFPNative(w, keyFP, value);
        if(++total % syncInterval == 0) {
            commit();
        }
    }

    /**
     * Mark that the current keyFP is deleted
     *
     * @param keyFP the key to mark as Deleted
     * @throws java.io.IOException
     */
    public synchronized void removeFP(long keyFP) throws IllegalStateException, IOException {
        if (writer == null) {
            currentJournal = "/" + tableName + "/journal/file." + (stamp = Math.max(stamp + 1, System.currentTimeMillis()));
            writer = fs.newFile(currentJournal);
        }
        ByteWriter w = writer.writer();
        removeFPNative(w, keyFP);
        if(++total % syncInterval == 0) {
            commit();
        }
    }

    /** Commits the current file: what it holds survives a kill, and the next entry starts a new file. */
    private void commit() throws IOException {
        // Order: flush the bytes, commit the file, record its name, then drop the writer so the
        // next entry opens a new file.
        writer.flush();
        fs.commitFiles(new WormFSWriter[]{writer});
        committed.add(currentJournal);
        currentJournal = null;
        writer = null;
    }

    /** Commits the current file; returns the newest committed file not yet cleaned up, null if none. */
    public synchronized String flush() throws IllegalStateException, IOException {
        if (writer != null) {
            commit();
        }
        // Resetting total makes the next automatic commit come syncInterval entries after this
        // flush.
        total  = 0;
        // Returns null only when nothing has been committed or everything committed has been
        // cleaned up.
        return committed.isEmpty() ? null : committed.get(committed.size() - 1);
    }

    /** Unlinks the committed files up to filename included (their entries reached the slots). */
    public synchronized void cleanup(String filename) throws IOException {
        // If filename is not in the list, indexOf gives -1, the sublist is empty and nothing is
        // unlinked; clearing the sublist also removes those names from committed.
        List<String> done = committed.subList(0, committed.indexOf(filename) + 1);
        fs.unlink(done.toArray(new String[0]));
        done.clear();
    }

    // JNI methods
    private static native void putNative(ByteWriter writer, byte[] key, byte[] values);
    private static native void removeNative(ByteWriter writer, byte[] key);
    private static native void putFPNative(ByteWriter writer, long keyFP, byte[] values);
    private static native void removeFPNative(ByteWriter writer, long keyFP);
    private static native int restoreNative(ByteReader reader, FPOStream o);

    private final WormFS fs;
    private final String rootPath;
    private final String tableName;
    private final RegionFlusher flusher;
    private final int syncInterval; // the journal writer is flushed every syncInterval entries
    private WormFSWriter writer = null;
    private int total = 0;
    private String currentJournal;
    private long stamp; // the last file's stamp: two files never share a name
    private final List<String> committed = new ArrayList<String>(); // committed files not yet cleaned up, oldest first

    // 256 MB
    private static final int BUFFER_SIZE = 1024*1024*256;

    // Logger
    private static final Logger lg;

    static {
        // The native library is loaded when the class loads, before any native method can be
        // called; if loading fails, the class is unusable.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds.service"));
        lg = Logger.getLogger("gds.service.JournalRegionBuilder");
    }
}
