/*
 * Keeps the most recent log entries in a fixed-size ring buffer and mirrors each one to a log4j
 * logger named after its component. When the store is enabled, each entry is also serialized into
 * the current numbered generation file of a WormFS store. A flush commits that file and opens the
 * next number. Queries read the committed generations in ascending order. Configuration comes from
 * the constructor or, when no root path was given, from the registry, and loadConfig must run
 * before entries are added, since it allocates the ring and opens the store. The ring is refilled
 * from stored entries on each load.
 */
package exa.log.server;

import com.dalvaza.bee.BeegistryObject;
import com.dalvaza.bee.KeyNotFoundException;
import com.dalvaza.bee.Queen;
import com.dalvaza.bee.Startable;
import com.dalvaza.bee.protocols.URLPathResolver;

import exa.bee.LongValue;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSReader;
import exa.io2.fs.WormFSWriter;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GlobalLog extends BeegistryObject implements GlobalLogInterface, Startable {
  /**
   * Unchecked wrapper thrown for configuration, serialization and store I/O failures.
   */
  public static class Error extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public Error(String message) {
      super(message);
    }
    public Error(Throwable e) {
      super(e);
    }
    public Error(String message, Throwable e) {
      super(message, e);
    }
  }

  public static final String PREFIX="GL";

  /**
   * Sets the absolute key to the one Queen gives for the context class loader.
   */
  public GlobalLog() {
    setAbsoluteKey(Queen.getContextClassLoaderSpecificKey());
  }

  /**
   * Because the root path is set here, _loadConfig skips the registry reads; passing a null path
   * still makes it read all three values from the registry.
   */
  public GlobalLog(int lastLogSize, boolean enableGlobalLogEntryStore, String entriesStoreRootPath) {
    this();
    this.lastLogSize_ = lastLogSize;
    this.enableGlobalLogEntryStore_ = enableGlobalLogEntryStore;
    this.entriesStoreRootPath_ = entriesStoreRootPath;
    loadConfig();
  }

  private int lastLogSize_ = 0;
  private boolean enableGlobalLogEntryStore_ = false;
  private String entriesStoreRootPath_;
  private static Logger log_ = Logger.getLogger("globallog.server");
  /**
   * Ring of the last lastLogSize_ entries; pos_ is the next slot to write, and both are reset on
   * every config load.
   */
  private volatile GlobalLogEntry[] events_;
  private int pos_ = 0;

  // GlobalLogEntryStore
  private boolean hasNewEntries_ = false;
  private WormFS entriesStoreFS_;
  private WormFSWriter entriesStoreWR_;
  private ObjectOutputStream          entryStoreObjectOutputStream_;
  /**
   * Number of the generation file currently being written; committed generations have lower
   * numbers.
   */
  private long entriesStoreGen_;

  /**
   * Each call reallocates the ring and refills it from the store; the store itself is opened only
   * the first time.
   */
  @Override public void start() {
    loadConfig();
  }
  /**
   * Commits the current file without opening a next generation, leaving the writer and stream
   * null.
   */
  @Override public synchronized  void stop() {
    flushEntriesStore(false);
  }
  @Override
  public synchronized void onPostBeegistryChange() {
    _loadConfig();
  }
  synchronized void loadConfig() {
    _loadConfig();
  }
  private void _loadConfig() {
    try {
      // Only a load with no root path reads the registry. A missing key aborts the remaining
      // reads, so fields read earlier keep their new values and later ones keep their defaults.
      if (entriesStoreRootPath_==null) { // config takeover on load step
        entriesStoreRootPath_ = URLPathResolver.resolveWormFSPathRW((String) get("entriesStoreRootPath"));
        File f = new File(entriesStoreRootPath_);
        // Creates the store's root directory on local disk if it does not exist yet.
        if (!f.exists()) { f.mkdirs(); };
        lastLogSize_ = Integer.parseInt((String) get("lastLogSize"));
        enableGlobalLogEntryStore_ = Boolean.parseBoolean((String) get("enableGlobalLogEntryStore"));
      }
    } catch (KeyNotFoundException e) {
      // No config ?
    } catch (FileNotFoundException e) {
      throw new Error(e);
    }

    events_ = new GlobalLogEntry[lastLogSize_];
    pos_ = 0;
    if (enableGlobalLogEntryStore_) {
      initEntriesStore();
      // The request built here sets no fields. Stored entries are replayed oldest generation
      // first, and pos_ wraps so the ring ends up holding the newest lastLogSize_ of them. For
      // example, with size 3 and stored entries e1 to e5, the array becomes [e4, e5, e3] and pos_
      // is 2.
      GetGlobalLogs message = new GetGlobalLogs();
      for (GlobalLogEntry event: getGlobalLogs(message).globalLogEntry) {
        events_[pos_++] = event;
        if (pos_==lastLogSize_) {
          pos_=0;
        }
      }
    }
  }

  @Override
  public synchronized void addGlobalLogEntry(AddGlobalLogEntry message) {
    // The time is taken on the server when the request is received, not supplied by the caller.
    GlobalLogEntry e = new GlobalLogEntry()
    .withCode(message.code)
    .withComponent(message.component)
    .withMessage(message.message)
    .withLevel(message.level)
    .withTime(System.currentTimeMillis());
    doLog(e);
  }

  private void doLog(final GlobalLogEntry e) {
    // Once the ring is full this overwrites the oldest entry.
    events_[pos_] = e;

    // Mirror
    Logger log = Logger.getLogger("GLcomponent." + e.component);
    String msg = e.code + ": " + e.message;
    // Level.toLevel falls back to DEBUG for a level string it does not recognise.
    log.log(Level.toLevel(e.level), msg);

    pos_++;
    if (pos_==lastLogSize_) {
      pos_=0;
    }
    if (enableGlobalLogEntryStore_) {
      hasNewEntries_ = true;
      try {
        // Each entry is written and flushed to the writer's stream at once, but the file only
        // becomes readable to queries after a commit by flush, stop or clear.
        entryStoreObjectOutputStream_.writeObject(e);
        entryStoreObjectOutputStream_.flush();
      } catch (IOException io) {
        throw new Error("Failed to serialize GlobalLogEntry", io);
      }
    }
  }

  // GlobalLogEntryStore

  private void flushEntriesStore(boolean open) {
    // Does nothing if the store was never initialized or nothing was written since the last
    // commit.
    if (hasNewEntries_ && entriesStoreFS_!=null) {
      log_.info("Syncing global logs generation " + entriesStoreGen_);
      try {
        entriesStoreFS_.commitFiles(Arrays.asList(entriesStoreWR_));
        // Move on to next generation
        entriesStoreGen_++;
        // When open is false, as from stop, no next file is created and the writer and stream
        // become null.
        entriesStoreWR_ = open ? entriesStoreFS_.newFile("/globallogs/globallogs." + entriesStoreGen_) : null;
        entryStoreObjectOutputStream_ = open ? new ObjectOutputStream(entriesStoreWR_.writer().stream()) : null;
        hasNewEntries_ = false;
      } catch (IOException e) {
        throw new Error("Error while syncing global logs", e);
      }
    }
  }

  private void initEntriesStore() {
    if (entriesStoreFS_==null) {
      log_.info("Initializing log entries FS store: " + entriesStoreRootPath_);
      try {
        entriesStoreFS_ = WormFSFactory.get(entriesStoreRootPath_);
        // A result of -1 is treated as an empty store. Either way a fresh generation is started:
        // if the highest existing file is 4, new entries go to generation 5, so a restart never
        // appends to an old file.
        entriesStoreGen_ = entriesStoreFS_.highestFileNumber("/globallogs/", "globallogs");
        if (entriesStoreGen_==-1) {
          entriesStoreGen_=0;
          log_.info("Creating new log entries FS store");
        }
        entriesStoreGen_++;
        entriesStoreWR_ = entriesStoreFS_.newFile("/globallogs/globallogs." + entriesStoreGen_);
        entryStoreObjectOutputStream_ = new ObjectOutputStream(entriesStoreWR_.writer().stream());
      } catch (IOException e) {
        throw new Error("Error while initializing log entries", e);
      }
      log_.info("Log entries initialization succeded");
    }
  }

  /**
   * Commits the current file, unlinks the whole directory and restarts at generation 1. The
   * synchronized clearGlobalLogEntryStore is the service entry point.
   */
  public void clearEntriesStore() {
    if (entriesStoreFS_!=null) {
      log_.info("Clearing log entries FS store");
      try {
        entriesStoreFS_.commitFiles(Arrays.asList(entriesStoreWR_));
        entriesStoreFS_.unlink("/globallogs");
        // Queries read only numbers below this one, so until the next flush they find nothing,
        // since generation 0 was removed by the unlink.
        entriesStoreGen_ = 1;
        String file = "/globallogs/globallogs." + entriesStoreGen_;
        entriesStoreWR_ = entriesStoreFS_.newFile(file);
        entryStoreObjectOutputStream_ = new ObjectOutputStream(entriesStoreWR_.writer().stream());
      } catch (IOException e) {
        throw new Error("Error while clearing log entries", e);
      }
    }
  }

  @Override
  public GlobalLogEntryList getGlobalLogs(GetGlobalLogs message) {
    // Filter
    Set<String> levels = null;
    // Each filter is a space-separated list, e.g. "ERROR WARN"; levels and codes must match
    // exactly. A code that is not an integer throws NumberFormatException before any file is read.
    if (message.levelFilter != null) {
      levels = new HashSet<String>();
      levels.addAll(Arrays.asList(message.levelFilter.split(" ")));
    }
    Set<String> components = null;
    if (message.componentFilter != null) {
      components = new HashSet<String>();
      components.addAll(Arrays.asList(message.componentFilter.split(" ")));
    }

    Set<Integer> codes = null;
    if (message.codeFilter != null) {
      codes = new HashSet<Integer>();
      for (String c : message.codeFilter.split(" ")) {
        codes.add(Integer.valueOf(c));
      }
    }

    if (entriesStoreFS_==null) {
      throw new IllegalStateException("Global log entry store is disabled");
    }

    GlobalLogEntryList res = new GlobalLogEntryList();

    boolean enough = false;
    // Reads generations 0 up to, but not including, the open one, so entries written since the
    // last flush are not returned. Setting enough also ends this outer loop.
    for (long i=0; i<entriesStoreGen_ && !enough; i++) {
      String fileName = "/globallogs/globallogs." + i;
      // Missing generation numbers, such as 0 in a fresh store, are skipped.
      if (entriesStoreFS_.exists(fileName)) {
        log_.info("Reading global log entries from generation " + i);
        try (WormFSReader rd = entriesStoreFS_.openFile(fileName)) {
          ObjectInputStream ois = new ObjectInputStream(rd.stream());
          while (true) {
            GlobalLogEntry entry;
            try {
              entry = (GlobalLogEntry) ois.readObject();

              // Check filters

              if ((message.startTime != 0 && entry.time < message.startTime) ||
                  (message.endTime != 0 && entry.time > message.endTime)) {
                // Out of time range
                continue;
              }
              if (codes!=null && !codes.contains(entry.code)) {
                // Code mismatch
                continue;
              }
              if (levels != null && !levels.contains(entry.level)) {
                // Level mismatch
                continue;
              }
              if (components != null) {
                // We want this component
                boolean filtered = true;
                for (String component: components) {
                  // Components match by substring, so a filter of "db" keeps an entry whose
                  // component is "mydb.pool".
                  if (entry.component.contains(component)) {
                    filtered = false;
                    break;
                  }
                }
                if (filtered) {
                  continue;
                }
              }

              // We have a match
              res.globalLogEntry.add(entry);

              // A maxEntries of 0 or less means no limit.
              if (message.maxEntries > 0 && res.globalLogEntry.size() >= message.maxEntries) {
                enough = true;
                break;
              }
            } catch (EOFException e) {
              break;
            }
          }
        } catch (Exception e) {
          log_.warn("Exception while reading global log entries in file " + fileName, e);
        }
      }
    }

    return res;
  }

  @Override
  public GlobalLogEntryList getLastLogs() {
    GlobalLogEntryList res = new GlobalLogEntryList();
    // Starts from the most recent slot and walks backwards, newest first, wrapping at index 0.
    // With size 3 and pos_ 1, it visits indices 0, 2 and 1, and stops at the first null slot while
    // the ring is not yet full. Each entry is copied.
    int s = pos_==0 ? (lastLogSize_-1) : (pos_ -1);
    for (int i=0; i<lastLogSize_; i++) {
      if (events_[s] == null) {
        break;
      }
      res.globalLogEntry.add(new GlobalLogEntry(events_[s]));
      if (--s==-1) {
        s = lastLogSize_-1;
      }
    }
    return res;
  }

  @Override
  public synchronized void clearGlobalLogEntryStore() {
    clearEntriesStore();
  }

  @Override
  public synchronized void flushGlobalLogEntryStore() {
    this.flushEntriesStore(true);
  }

  @Override
  public synchronized LongValue countGlobalLogEntries() {
    long nb = 0;
    // Scans the same generation range as getGlobalLogs without filters. With the store never
    // initialized the generation is 0, so the loop is skipped and the count is 0.
    for (long i=0; i<entriesStoreGen_; i++) {
      if (entriesStoreFS_.exists("/globallogs/globallogs." + i)) {
        log_.info("Counting global log entries from generation " + i);
        String fileName = "/globallogs/globallogs." + i;
        try (WormFSReader rd = entriesStoreFS_.openFile(fileName)) {
          ObjectInputStream ois = new ObjectInputStream(rd.stream());
          while (true) {
            try {
              GlobalLogEntry entry = (GlobalLogEntry) ois.readObject();
              nb++;
            } catch (EOFException e) {
              break;
            }
          }
        } catch (Exception e) {
          log_.warn("Exception while reading global log entries in file " + fileName, e);
        }
      }
    }
    return new LongValue().withValue(nb);
  }
  /**
   * Synchronized entry point that delegates to getGlobalLogs.
   */
  public synchronized GlobalLogEntryList GetGlobalLogs(GetGlobalLogs message) { return getGlobalLogs(message); }

}
