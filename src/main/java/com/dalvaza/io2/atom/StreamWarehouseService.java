/*
 * Servlet that stores pushed byte streams as files under "streams" in a WormFS. It merges those
 * files into "compact-N" streams and lets subclasses build resources from a compacted stream.
 * start() must run first: it opens the filesystem and creates a one-thread executor. It then scans
 * existing streams to restore the counters, merges legacy-named streams, resolves the resources
 * directory and prunes it with cleanup(). doPost handles "/pushResource" by writing an "input-N"
 * file under a lock it shares with compaction. Build and compact requests only queue tasks, so
 * those tasks run one at a time in submission order.
 */
package com.dalvaza.io2.atom;

import com.dalvaza.bee.BeeServiceServlet;
import com.dalvaza.bee.Startable;
import com.dalvaza.bee.protocols.URLPathResolver;

import exa.io2.Comparator;
import exa.io2.Compression;
import exa.io2.atom.FPIStream;
import exa.io2.atom.FPOStream;
import exa.io2.atom.Merger;
import exa.io2.atom.WFSOStream;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSDEntry;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "StreamWarehouseService")
public abstract class StreamWarehouseService extends BeeServiceServlet implements Startable {

    /**
     * Returns at once; the build runs later on the executor thread, after any task queued before
     * it.
     */
    public void build(Build b) {
        executor.execute(new BuildTask());
    }

    public void compact(Compact c) {
        // The counter is reset when the task is queued, before the merge actually runs.
        executor.execute(new CompactTask());
        // Compaction leaves a single stream behind
        totalNbStreams.set(1);
    }

    /**
     * Stays -1 until cleanup finds a revision directory marked ready.
     */
    public int getRevision() {
        return currentResourceRevision;
    }

    /**
     * Called on the executor thread by BuildTask with the first compacted stream; anything it
     * throws is logged and not rethrown.
     */
    protected abstract void build(FPIStream stream) throws Exception;

    /**
     * Overridable hook; both start() and CompactTask merge with it, using Comparator.AtomKey.
     */
    protected Merger createMerger(Comparator comparator, List<FPIStream> readers) {
        return new Merger(comparator, readers);
    }

    @Override
    public void start() {
        try {
            // The WormFS lives at storageFSUrl + "/worm"; if it cannot be opened, start() fails.
            fs = WormFSFactory.get(URLPathResolver.resolveWormFSPathRW(storageFSUrl + "/worm"));
        } catch (Exception e) {
            throw new RuntimeException("Could not access the storage WormFS at URL " + storageFSUrl, e);
        }

        // A single worker thread means build and compaction tasks never overlap and run in queue
        // order.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("BuilderTaskQueue");
                return t;
            }
        });

        // Scan existing streams for revision numbers and legacy streams

        try {
            WormFSDEntry[] files = fs.list("streams");
            List<String> legacy = new ArrayList<>();

            int highest = -1;
            for (int i = 0; i < files.length; i++) {

                if (!files[i].isFile()) {
                    continue;
                }

                if (files[i].path.contains("compact-")) {
                    // The number runs from the first '-' in the path to the end, less 5 characters
                    // for a ".gzip" suffix; for example, "/streams/input-12.gzip" gives 12.
                    int pos = files[i].path.indexOf('-');
                    int end = files[i].path.endsWith(".gzip") ?
                            files[i].path.length() - 5 : files[i].path.length();
                    totalNbCompacts = Integer.parseInt(files[i].path.substring(pos + 1, end));
                } else if (files[i].path.contains("input-")) {
                    int pos = files[i].path.indexOf('-');
                    int end = files[i].path.endsWith(".gzip") ?
                            files[i].path.length() - 5 : files[i].path.length();
                    // Tracks the highest input revision; for example, input-0 through input-7 give
                    // highest = 7, so new pushes start at 8.
                    int high = Integer.parseInt(files[i].path.substring(pos + 1, end));
                    highest = (high > highest) ? high : highest;
                }else {
                    // Any file name with neither marker is treated as a legacy stream and merged
                    // below.
                    legacy.add(files[i].path);
                }
            }

            // Launch compaction on legacy non compacted streams
            if(legacy.size() > 0) {
                lg.info("Compacting all streams for migration");
                List<FPIStream> legacyStreams = new ArrayList<>();

                for (int i = 0; i < legacy.size(); i++) {
                  legacyStreams.add(FPIStream.build(fs, legacy.get(i),
                    legacy.get(i).endsWith(".gzip") ? Compression.GZip : Compression.None));
                }

                StringBuilder filename = new StringBuilder();
                // The new index comes right after the last one parsed; with no compact files
                // totalNbCompacts is still -1, so the first is "compact-0".
                filename.append(java.io.File.separator).append("streams")
                        .append(java.io.File.separator).append("compact-").append(++totalNbCompacts);

                WFSOStream output = FPOStream.build(fs, filename.toString(), Compression.None);

                Merger compactor = createMerger(Comparator.AtomKey, legacyStreams);

                // Compact
                if(!compactor.merge(output)) {
                    throw new RuntimeException("Compaction failed");
                }

                // The output is flushed and committed before the legacy files are unlinked, so a
                // failed merge leaves the inputs in place.
                output.flush();
                fs.commitAtoms(new WormFSAtom[]{output});
                output.close();

                lg.info("Compaction done");

                for (FPIStream is : legacyStreams) {
                    is.close();
                }

                // Now delete the streams
                fs.unlink(legacy);
                totalNbStreams.addAndGet(1 - legacy.size());

                lg.debug("Compaction cleanup done");
            }

            // Set revision numbers
            totalNbStreams.set(files.length);
            // With no input files highest stays -1, so revisions start at 0.
            nextStreamRevision.set(highest + 1);
            lg.info("Next stream revision is " + nextStreamRevision);
            // The resources directory is resolved as a plain File under storageFSUrl +
            // "/worm/resources".
            resources = URLPathResolver.resolvePathRW(storageFSUrl + "/worm/resources");
        } catch (Exception e) {
            throw new RuntimeException("Could not start stream warehouse service", e);
        }

        if(!resources.exists()) {
            resources.mkdir();
        }

        // A non-directory at that path stops startup.
        if(!resources.isDirectory()) {
            throw new RuntimeException("The resource repository is not a directory");
        }
        // cleanup runs last, because it needs the resolved resources directory.
        cleanup();
    }

    @Override
    public void stop() {
        // Avoid any queue processing
        nextStreamRevision.set(-1);

        // shutdown lets tasks already queued finish; the wait is bounded to 60 seconds and stop
        // returns either way.
        executor.shutdown();
        try {
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            lg.error("Failed to stop StreamWarehouseService", e);
        }

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Any other path is handled by the superclass.
        if (req.getPathInfo().equals("/pushResource")) {
            WormFSWriter writer = null;
            // new Boolean(String) is true only for "true" in any case; a missing parameter gives
            // false and no ".gzip" suffix.
            Boolean gzip = new Boolean(req.getParameter("gzip"));
            String lengthParam = req.getParameter("length");
            long length;
            // An explicit length parameter overrides Content-Length; here the value is only
            // logged.
            if (lengthParam == null) {
                length = req.getContentLength();
            } else {
                length = new Long(lengthParam);
            }
            String fullPath = req.getParameter("fullPath");
            // The revision is reserved atomically before the lock, so concurrent pushes get
            // distinct names; a number taken by a failed push is not reused.
            int nextRev = nextStreamRevision.getAndIncrement();
            StringBuilder filename = new StringBuilder();
            filename.append(java.io.File.separator).append("streams")
                    .append(java.io.File.separator).append("input-").append(nextRev);

            if (gzip) {
                filename.append(".gzip");
            }
            // CompactTask holds the same lock while it merges, commits and unlinks, so a push
            // commit never interleaves with a compaction commit.
            synchronized (committing) {
                // If fs.commit() throws an exception.
                try {
                    writer = fs.newFile(filename.toString());
                    OutputStream out = writer.writer().stream();
                    lg.info("Receiving " + length + " bytes");
                    InputStream in = null;
                    try {
                        // A non-empty fullPath makes the server copy that local file and ignore
                        // the request body.
                        if (fullPath != null && fullPath.length() > 0) {
                            in = new FileInputStream(fullPath);
                        } else {
                            in = req.getInputStream();
                        }
                        byte[] buf = new byte[32 * 1024];
                        int count;
                        while ((count = in.read(buf)) != -1) {
                            out.write(buf, 0, count);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    out.flush();
                    // Once the commit succeeds, the stream count goes up; with the default limit
                    // of 512, the 513th stream queues a compaction.
                    fs.commitFiles(new WormFSWriter[]{writer});
                    if (totalNbStreams.incrementAndGet() > maxStreamsBeforeCompact) {
                        executor.execute(new CompactTask());
                    }
                    // 204 is the only status StreamPusher accepts as success.
                    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                } catch (Exception e) {
                    if (writer != null) {
                        try {
                            // Errors from the abort are swallowed so that the original exception
                            // is the one sent back by serializeException.
                            fs.abortFiles(new WormFSWriter[]{writer});
                        } catch (Exception ce) {
                        }
                    }
                    lg.error("Error in pushResource", e);
                    serializeException(resp, e);
                }
            }
        } else {
            super.doPost(req, resp);
        }
    }

    private class BuildTask implements Runnable {
        @Override
        public void run() {
            // Build from the first compacted stream found
            FPIStream input = null;
            try {
                // Only the first compact file in listing order is built from; any others are
                // ignored.
                WormFSDEntry[] files = fs.list("streams");
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isFile()) {
                        continue;
                    }
                    if (files[i].path.contains("compact-")) {
                        input = FPIStream.build(fs, files[i].path,
                                files[i].path.endsWith(".gzip") ? Compression.GZip : Compression.None);
                        break;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not list wormFS", e);
            }

            if (input == null) {
                lg.info("Nothing to build");
                return;
            }

            // Build failures are only logged, so the executor moves on to the next queued task.
            try {
                build(input);
            } catch (Exception e) {
                lg.error("Could not build stream", e);
            }
        }
    }

    /**
     * Merges every file under "streams", including earlier compacts, into a new compact file and
     * then unlinks the inputs.
     */
    private class CompactTask implements Runnable {
        @Override
        public void run() {
            List<FPIStream> inputs = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            try {
                // The listing and opening of inputs happen before the lock is taken.
                WormFSDEntry[] files = fs.list("streams");
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isFile()) {
                        continue;
                    }
                    inputs.add(FPIStream.build(fs, files[i].path,
                            files[i].path.endsWith(".gzip") ? Compression.GZip : Compression.None));
                    paths.add(files[i].path);
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not list wormFS", e);
            }

            if (inputs.size() == 0) {
                lg.info("Nothing to compact");
                return;
            }

            try {
                // Append the compact to the stream pack
                synchronized (committing) {
                    // The new index is taken inside the lock that guards the commit.
                    StringBuilder filename = new StringBuilder();
                    filename.append(java.io.File.separator).append("streams")
                            .append(java.io.File.separator).append("compact-").append(++totalNbCompacts);
                    WFSOStream output = FPOStream.build(fs, filename.toString(), Compression.None);

                    Merger compactor = createMerger(Comparator.AtomKey, inputs);

                    // Compact
                    boolean unlinkFiles = false;
                    // A failed merge throws before unlinkFiles becomes true; the catch below logs
                    // it and the inputs stay on disk.
                    if (!compactor.merge(output)) {
                        throw new Exception("Compaction failed");
                    }

                    output.flush();
                    fs.commitAtoms(new WormFSAtom[]{output});
                    output.close();
                    unlinkFiles = true;

                    lg.info("Compaction done");

                    // Now delete the streams
                    for (FPIStream is : inputs) {
                        // The inputs are closed before their files are unlinked.
                        is.close();
                    }

                    if (unlinkFiles) {
                        fs.unlink(paths);
                        // The count drops by the number of inputs and rises by the one new
                        // compact; for example, 10 inputs change it by -9.
                        totalNbStreams.addAndGet(1 - inputs.size());
                        lg.debug("Compaction cleanup done");
                    }
                }

            } catch (Exception e) {
                lg.error("Could not compact streams", e);
            }
        }
    }

    /**
     * Treats each numerically named subdirectory of resources that holds a ".ready" file as a
     * finished revision. It records the highest as currentResourceRevision and deletes the others.
     */
    protected void cleanup() {
        // List resource revisions
        String[] files = resources.list();
        List<Integer> revisions = new ArrayList<>();
        int maxRev = -1;
        for (int i = 0; i < files.length; i++) {
            File resourceRev = new File(resources, files[i]);
            if (!resourceRev.isDirectory()) {
                continue;
            }
            try {
                // A non-numeric name throws NumberFormatException, which is logged, and the entry
                // is skipped.
                int rev = Integer.parseInt(files[i]);
                if (!new File(resourceRev, ".ready").exists() || !new File(resourceRev, ".ready").isFile()) {
                    // Something went wrong with this generation, remove it
                    lg.info("Removing incomplete resource " + resourceRev.getAbsolutePath());
                    resourceRev.delete();
                    continue;
                }
                revisions.add(rev);
                if (rev > maxRev) {
                    maxRev = rev;
                }
            } catch (Exception e) {
                lg.info(e);
                // Probably not a generation directory
            }
        }

        if (revisions.size() > 1) {
            lg.info("Removing old generation, keep only the last one");
        }

        currentResourceRevision = maxRev;

        // Now get rid of all older resources
        for (int i = 0; i < revisions.size(); i++) {
            // Comparing an Integer with an int unboxes it, so the values are compared and not the
            // references.
            if (revisions.get(i) != maxRev) {
                try {
                    // For example, ready revisions 3, 5 and 7 give maxRev 7, and directories 3 and
                    // 5 are deleted.
                    FileUtils.deleteDirectory(new File(resources, revisions.get(i).toString()));
                } catch (Exception e) {
                    lg.error("Could not remove revision " + revisions.get(i));
                }
            }
        }
    }

    protected File getResourceFile(int generation) {
        return getResourceFile(generation, null);
    }

    /**
     * Resolves resources/<generation>, or a path inside it; for example, generation 7 and "a.bin"
     * give resources/7/a.bin.
     */
    protected File getResourceFile(int generation, String path) {
        File rev = new File(resources, Integer.valueOf(generation).toString());
        if (path == null) {
            return rev;
        } else {
            return new File(rev, path);
        }
    }

    protected String getResourcePath(int generation) {
        return getResourcePath(generation, null);
    }

    protected String getResourcePath(int generation, String path) {
        return getResourceFile(generation, path).getAbsolutePath();
    }

    // Configuration
    @XmlAttribute
    public String storageFSUrl;
    /**
     * The number of stored streams above which a push queues a compaction.
     */
    @XmlAttribute
    public int maxStreamsBeforeCompact = 512;

    // State
    private AtomicInteger nextStreamRevision = new AtomicInteger(-1);
    /**
     * The stream file count used by doPost's compaction threshold.
     */
    private AtomicInteger totalNbStreams = new AtomicInteger(0);
    /**
     * The last compact index used; it is incremented before each new compact file is named.
     */
    private int totalNbCompacts = -1;
    /**
     * Volatile, so request threads see the value cleanup writes.
     */
    protected volatile int currentResourceRevision = -1;

    // Tasks
    protected ExecutorService executor;
    private WormFS fs;

    // Operations
    private final Object committing = new Object();
    protected File resources;
    /**
     * A single static logger named "resource.compiler" is shared by every instance and task.
     */
    protected static final Logger lg = Logger.getLogger("resource.compiler");
}
