/*
 * Keeps one versioned store per share name on a write-once filesystem under a root directory,
 * where each version is a top-level directory named by its number. Readers open files of the
 * latest version through handles counted per version and path. Closing a handle or switching
 * versions sweeps away older version directories that no handle still uses. Writers reserve a
 * number with nextVersion, fill that directory, then call switchToVersion, which makes it latest
 * and notifies the share's own listeners and the global ones. The instance monitor guards latest,
 * pending, the open counts and the per-share listeners.
 */
package com.dalvaza.ds.share2;

import com.dalvaza.xml.EPP;

import exa.io2.Access;
import exa.io2.ByteReader;
import exa.io2.FileByteReader;
import exa.io2.FileByteWriter;
import exa.io2.FileRAM;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSDEntry;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataShareStorage {
    // Access to a DataShare instance (possible a singleton for every DataShare)
    static final Map<String, DataShareStorage> storages = new HashMap<String, DataShareStorage>();
    /**
     * Shared by every share; the static synchronized methods and notify lock on
     * DataShareStorage.class for it, not on the storages map.
     */
    static final Map<String, ShareListener> globalListeners = new HashMap<String, ShareListener>();

    /**
     * A null path makes this a pure lookup. For an existing share, both paths have backslashes
     * turned into slashes and one trailing slash dropped before comparing, so data\s1\ matches
     * data/s1 but data/s1// does not.
     */
    public static DataShareStorage getShare(String name, String path) throws IllegalStateException {
        Map<String, DataShareStorage> log = storages;
        synchronized (log) {
            DataShareStorage v = storages.get(name);
            if (v == null) {
                if (path == null) {
                    throw new IllegalStateException("This DataShare doesn't exist yet: " + name);
                }
                v = new DataShareStorage(name, path);
                storages.put(name, v);
            } else if (path != null) {
                String tmpPath = path.replace("\\", "/");
                if (tmpPath.endsWith("/")) tmpPath = tmpPath.substring(0, tmpPath.length() - 1);
                String storedPath = v.rootPath.replace("\\", "/");
                if (storedPath.endsWith("/")) storedPath = storedPath.substring(0, storedPath.length() - 1);
                if (!storedPath.equals(tmpPath)) {
                    throw new IllegalStateException("Another DataShareStorage is already instanciated with a different path: " + v.rootPath + " VS " + tmpPath);
                }
            }
            return v;
        }
    }

    /**
     * Forgets the registered instances without closing them; a later getShare with a path builds
     * and scans a fresh instance for the same name.
     */
    public static void clear() {
        Map<String, DataShareStorage> log = storages;
        synchronized (log) {
            storages.clear();
        }
    }
    // Management of datashare listeners (can't be managed easily from a DataShare instance)

    public synchronized void addListener(String uuid, ShareListener listener) {
        listeners.put(uuid, listener);
    }

    public synchronized ShareListener getListener(String uuid) {
        return listeners.get(uuid);
    }

    public synchronized void removeListener(String uuid) {
        listeners.remove(uuid);
    }

    public static synchronized void addGlobalListener(String uuid, ShareListener listener) {
        globalListeners.put(uuid, listener);
    }

    public static synchronized ShareListener getGlobalListener(String uuid) {
        return globalListeners.get(uuid);
    }

    public static synchronized void removeGlobalListener(String uuid) {
        globalListeners.remove(uuid);
    }
    // Management of the filesystem

    private DataShareStorage(String name, String path) {
        this.name = name;
        this.rootPath = path;
        new File(rootPath).mkdirs();
        try {
            fs = WormFSFactory.get(rootPath);
            fs.cleanup();
            for (WormFSDEntry e : fs.list(File.separator)) {
                if (!e.isDirectory()) continue;
                // Only direct children named by digits count as versions; separators are
                // normalized first so Windows listings match too.
                if (!e.path.replace("\\", "/").matches("^/[0-9]+$")) continue;
                // If latest is empty, it may be a problem, let's skip it
                if (fs.list(e.path).length==0) continue;
                long v = Long.parseLong(e.path.substring(1));
                if (v>latest) latest = v;
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not start datashare", e);
        }
        pending = latest+1;

        garbageCollect("construct");
    }

    /**
     * Counts the handle before returning it; the caller must pass it to close so its version can
     * later be collected. With root /srv/s, latest 7 and path a/b.bin on a '/' system,
     * absolutePath is /srv/s/7/a/b.bin.
     */
    public synchronized PathFileHandle openFile(String path) throws FileNotFoundException {
        String filePath = File.separator+latest+File.separator+path;
        if (fs.exists(filePath)) {
            PathFileHandle h = new PathFileHandle();
            h.version = latest;
            h.path = path;
            h.absolutePath = rootPath+filePath;
            return (PathFileHandle) retain(h);
        }
        throw new FileNotFoundException("No path="+path+" for version="+latest);
    }

    /**
     * Any failure to open, a missing file or otherwise, surfaces as FileNotFoundException without
     * its cause; the handle is counted only once the reader is open.
     */
    public synchronized ByteReaderFileHandle openFileReader(String path, EnumSet<Access> accessMode, long bufferSize) throws FileNotFoundException {
        String filePath = File.separator+latest+File.separator+path;
        try {
            WormFSReader r = fs.openFile(filePath, accessMode, bufferSize);
            ByteReaderFileHandle h = new ByteReaderFileHandle();
            h.version = latest;
            h.path = path;
            h.wormFSReader = r;
            h.byteReader = r;
            return (ByteReaderFileHandle) retain(h);
        } catch (Exception e) {
            throw new FileNotFoundException("No path="+path+" for version="+latest);
        }
    }

    public ByteReaderFileHandle openFileReader(String path) throws FileNotFoundException {
        return openFileReader(path, ByteReader.DefaultFlags, -1);
    }

    public FileRAMFileHandle openFileRAM(String path, FileRAM.Types etype) {
        throw new RuntimeException("not implemented yet");
    }

    /**
     * Lists files of the latest version recursively with the version prefix cut off, so /7/a/b.bin
     * becomes /a/b.bin; a listing error ends the scan and returns what was gathered so far.
     */
    public synchronized List<String> list() {
        String prefix = "/"+latest;
        List<String> h = new ArrayList<String>();
        try {
            for (WormFSDEntry e : fs.list(prefix, true)) {
                if (!e.isFile()) continue;
                h.add(e.path.replace("\\", "/").replaceFirst("^"+prefix, ""));
            }
        } catch (Exception e) {}
        return h;
    }

    /**
     * Drops one count for the handle's version and path, removing the path once its count was 1,
     * then closes any reader and sweeps, so the last close in an outdated version deletes it. A
     * handle never counted, or closed more often than opened, raises IllegalStateException before
     * anything is released.
     */
    public synchronized void close(FileHandle handle) throws IllegalStateException, IOException {
        Map<String, Integer> vols = openFiles.get(handle.version);
        if (vols == null) throw new IllegalStateException("Invalid FileHandle "+EPP.dump(handle));
        Integer refCount = vols.get(handle.path);
        if (refCount == null || refCount == 0) throw new IllegalStateException("Invalid refCount for "+EPP.dump(handle));
        if (refCount == 1) vols.remove(handle.path);
        else vols.put(handle.path, refCount-1);
        if (handle instanceof ByteReaderFileHandle) {
            ByteReaderFileHandle hdl = (ByteReaderFileHandle) handle;
            hdl.wormFSReader.close();
        }
        garbageCollect("close of "+handle.path+"/"+handle.version);
    }

    public long getVersion() {
        return latest;
    }

    public String getPath() {
        return rootPath;
    }

    public String getName() {
        return name;
    }

    /**
     * Counts open handles per version, then per relative path: two opens of a.bin in version 7
     * leave {7: {a.bin: 2}}. Callers hold the instance lock.
     */
    private FileHandle retain(FileHandle h) {
        Map<String, Integer> vols = openFiles.get(h.version);
        if (vols == null) {
            vols = new HashMap<String, Integer>();
            openFiles.put(h.version, vols);
        }
        Integer refCount = vols.get(h.path);
        if (refCount == null) {
            vols.put(h.path, 1);
        } else {
            vols.put(h.path, refCount+1);
        }
        return h;
    }

    /**
     * Reads the big-endian long at the root's .master_version; a missing file gives 0, and other
     * read errors are logged and also give 0. This value is separate from latest.
     */
    public synchronized long masterVersion() {
        try {
            FileByteReader r = new FileByteReader(rootPath+File.separator+".master_version");
            long v = r.readBELong();
            r.close();
            return v;
        } catch (FileNotFoundException e) {
            return 0;
        } catch (IOException e) {
            logger.error("Could not read version", e);
            return 0;
        }
    }

    /**
     * Unlinks each numbered version directory strictly below latest with no counted handle, an
     * empty count map meaning none. With latest 9, directories /7 to /10 and a handle open in /8,
     * only /7 goes.
     */
    private synchronized void garbageCollect(String reason) {
        logger.debug("Doing GC of DataShareStorage (because of "+reason+"), latest version is "+latest);
        try {
            for (WormFSDEntry e : fs.list(File.separator)) {
                if (!e.isDirectory()) continue;
                if (!e.path.replace("\\", "/").matches("^/[0-9]+$")) continue;
                long v = Long.parseLong(e.path.substring(1));
                if (v>=latest) continue;
                logger.debug("Maybe-Garbage collecting datashare version "+v);
                Map<String, Integer> vols = openFiles.get(v);
                if (vols == null || vols.size() == 0) {
                    logger.info("Garbage collecting datashare version "+v);
                    fs.unlink(File.separator+v);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not garbage-collect", e);
        }
    }

    // Versioning

    public synchronized long nextVersion() {
        return pending++;
    }

    /**
     * The version directory must exist. Listeners run outside the monitor so other threads can use
     * the share meanwhile; the later sweep can remove the previous latest unless handles still use
     * it.
     */
    void switchToVersion(long v, boolean notify) {
        synchronized (this) {
            if (!fs.exists(File.separator+v))
                throw new IllegalStateException("Version "+v+" not found");
            logger.info("Switching DataShare to version "+v);
            latest = v;
            pending = latest+1;
        }

        if (notify) notify(v);

        synchronized (this) {
            garbageCollect("switch to "+v);
        }
    }

    /**
     * Copies each listener set under its own lock, then calls per-share listeners before global
     * ones with no lock held.
     */
    public void notify(long v) {
        List<ShareListener> toNotify = new ArrayList<ShareListener>();
        synchronized (this) {
            toNotify.addAll(listeners.values());
        }
        synchronized (DataShareStorage.class) {
            toNotify.addAll(globalListeners.values());
        }
        for (ShareListener l : toNotify) l.newGenerationAvailable(this.name, v);
    }

    /**
     * Only records v in .master_version, replacing what was there; latest and pending are
     * untouched, and masterVersion reads it back.
     */
    public synchronized void switchToMasterVersion(long v) throws Exception {
        FileByteWriter w = new FileByteWriter(rootPath+File.separator+".master_version", EnumSet.of(Access.Create, Access.Write, Access.Reset));
        w.writeBELong(v);
        w.flush();
        w.close();
    }

    private long latest = 0;
    private long pending = 0;
    /**
     * Version to (relative path to open-handle count); versions with no entry or an empty map may
     * be collected.
     */
    private Map<Long, Map<String, Integer>> openFiles = new HashMap<Long, Map<String, Integer>>();
    private Map<String, ShareListener> listeners = new HashMap<String, ShareListener>();
    private String name;
    private String rootPath;
    private WormFS fs;
    private static Logger logger = Logger.getLogger("exa.io.datashare");
}
