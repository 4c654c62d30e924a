/*
 * Builds one new share version at a time: newVersion reserves a number from the registered share,
 * newFile opens write-once files in that version's directory, commit publishes them together and
 * switches the share to the version, and abort discards them. The share must already exist, since
 * the constructor looks it up without a path.
 */
package com.dalvaza.ds.share2;

import exa.io2.ByteWriter;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataShareWriter {

    public DataShareWriter(String name) throws IOException {
        this.storage = DataShareStorage.getShare(name, null);
        this.fs = WormFSFactory.get(storage.getPath());
    }

    public void newVersion() {
        // A non-null writers list marks a version in progress.
        if (writers != null) throw new IllegalStateException("Another version is already being built");
        writers = new ArrayList<WormFSAtom>();
        version = storage.nextVersion();
    }

    public boolean commit() {
        return commit(true);
    }

    public boolean commit(boolean doNotify) {
        if (writers == null) {
            throw new IllegalStateException("No version available");
        }
        try {
            fs.commitAtoms(writers.toArray(new WormFSAtom[] {}));
            // Cleared only once commitAtoms returns, so after a failed filesystem commit the
            // version can still be aborted; every failure yields false.
            writers = null;
            storage.switchToVersion(version, doNotify);
            return true;
        } catch (IOException e) {
            logger.error("An error happened while committing", e);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void abort() {
        if (writers == null) {
            throw new IllegalStateException("No version available");
        }
        try {
            fs.abortAtoms(writers.toArray(new WormFSAtom[] {}));
        } catch (IOException e) {
            logger.error("An error happened while aborting", e);
        } catch (Exception e) {
        }
        writers = null;
    }

    public ByteWriter newFile(String name) throws Exception {
        // Needs newVersion first; with version 8, a.bin lands at /8/a.bin on a '/' system.
        WormFSWriter wr = fs.newFile(File.separator+version+File.separator+name);
        writers.add(wr);
        return wr.writer();
    }

    private static final Logger logger = Logger.getLogger("datashare.writer");
    private final DataShareStorage storage;
    private List<WormFSAtom> writers = null;
    private long version;
    private final WormFS fs;
}
