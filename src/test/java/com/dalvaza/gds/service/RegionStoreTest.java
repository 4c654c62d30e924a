/*
 * Tests RegionStore over 2 buckets: writes go to an in-memory Ram, flush writes slots, and an
 * optional journal brings back unflushed writes at the next open. params builds the region
 * settings the tests share, and only the root and the journal sync interval vary between calls.
 * The tests cover reads across the Ram and the slots, reopening, and a read-only open. They also
 * cover replay of a journal written by hand or left by a killed child JVM, and reading leaves
 * straight from a flushed slot.
 */
package com.dalvaza.gds.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.gds.StorageReadParams;

import exa.io2.atom.FPIStream;
import exa.io2.atom.KV;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegionStoreTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /**
   * The region is rooted in the temporary folder.
   */
  RegionParams params(int journal) { return params(tmp.getRoot().getAbsolutePath(), journal); }

  static RegionParams params(String url, int journal) {
    RegionParams p = new RegionParams();
    p.url = url;
    p.tableName = "region";
    p.nbBuckets = 2;
    // 1 << 20 is 1048576 bytes; the read-only open below sets it to 0.
    p.maxRamSizeInB = 1 << 20;
    // The same trie storage type serves added and deleted keys.
    p.storageTypeAdd = p.storageTypeDel = new RegionTrieStorageType();
    p.readParams = StorageReadParams.mmap(false, false, false);
    // Journal sync interval: the journal tests pass 1, the others 0.
    p.optionalJournalSyncInterval = journal;
    return p;
  }

  static List<String> keys(FPIStream e) throws Exception {
    List<String> out = new ArrayList<>();
    // Deleted keys are listed with a leading minus.
    for (KV kv : e.kvs()) out.add((kv.deleted ? "-" : "") + new String(kv.key, 0, kv.keyLen, StandardCharsets.UTF_8));
    e.close();
    return out;
  }

  /** put, remove, get and has through the Ram and the slots; flush, enumerate (deletions shown), close and reopen. */
  @Test public void putGetRemoveFlushEnumerate() throws Exception {
    RegionStore rs = new RegionStore();
    rs.open(params(0));
    rs.put(b("a"), b("1"));
    rs.put(b("b"), b("2"));
    rs.put(b("c"), b("3"));
    assertArrayEquals(b("1"), rs.get(b("a")));
    // Flushes a, b and c into slots, while the removal of b that follows stays in the Ram.
    rs.flush();
    rs.remove(b("b"));
    // b is hidden by the unflushed removal; z was never written.
    assertNull(rs.get(b("b")));
    assertNull(rs.get(b("z")));
    assertArrayEquals(b("3"), rs.get(b("c")));
    // Closing flushes the Ram, b's removal included, which gives the second of the two flushes
    // counted after reopening.
    rs.close();

    rs = new RegionStore();
    rs.open(params(0));
    assertTrue(rs.has(b("a")));
    assertFalse(rs.has(b("b")));
    // After reopening, b shows as -b, since the removal now sits in a slot.
    assertEquals(List.of("a", "-b", "c"), keys(rs.enumerate(null, false)));
    assertEquals(4, rs.listSlots().slots.size()); // two flushes of two buckets
    // Two status calls must report the same slot count, so reading the status doesn't change the
    // reader's slots.
    int statusSlots = rs.getStatus().readerStatus.slots.size();
    assertTrue(statusSlots > 0);
    assertEquals(statusSlots, rs.getStatus().readerStatus.slots.size());
    rs.close();

    RegionParams readOnly = params(0);
    // With a Ram size of 0 the store still answers from its slots, including the removal of b.
    readOnly.maxRamSizeInB = 0;
    rs = new RegionStore();
    rs.open(readOnly);
    assertArrayEquals(b("1"), rs.get(b("a")));
    assertFalse(rs.has(b("b")));
    rs.close();
  }

  /** What a region wrote to its journal and never flushed comes back at the next open. */
  @Test public void reopenReplaysTheJournal() throws Exception {
    RegionStore rs = new RegionStore();
    // Opens and closes the region once with journal interval 1 before a journal is written to it
    // directly.
    rs.open(params(1));
    rs.close();
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI(), false);
    // the journal of a region stopped before its flush: committed, never replayed
    JournalRegionBuilder journal = new JournalRegionBuilder(fs, tmp.getRoot().getAbsolutePath(), "region", null, 1);
    journal.put(b("k1"), b("v1"));
    journal.put(b("k2"), b("v2"));
    journal.remove(b("k2"));
    journal.flush();

    rs = new RegionStore();
    rs.open(params(1));
    // Replay applies the entries in order: k1 is kept, and k2 is put and then removed.
    assertArrayEquals(b("v1"), rs.get(b("k1")));
    assertFalse(rs.has(b("k2")));
    rs.close();
  }

  /** A region killed before any flush gets back, at its next open, what its journal synced; the newer entry wins. */
  @Test public void killedRegionReplaysItsJournal() throws Exception {
    String url = "file://" + tmp.getRoot().getAbsolutePath();
    // Runs Killed in a child JVM with this JVM's classpath and native library path, passing the
    // root as a file URL.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
        Killed.class.getName(), url).redirectErrorStream(true).start();
    // Reads all output before waitFor so the child cannot block on a full pipe; that output
    // becomes the failure message if the exit code isn't 0.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    RegionStore rs = new RegionStore();
    rs.open(params(url, 1));
    // a was put as 1 and then 2, and the later entry wins; b was flushed and then removed in the
    // journal, and the removal wins over the slot.
    assertArrayEquals(b("2"), rs.get(b("a")));
    assertFalse(rs.has(b("b")));
    rs.close();
  }

  /** The child JVM of killedRegionReplaysItsJournal: b flushed, then a put twice and b removed, and a halt. */
  public static class Killed {
    public static void main(String[] args) {
      RegionStore rs = new RegionStore();
      rs.open(params(args[0], 1));
      rs.put(b("b"), b("1"));
      rs.flush();
      rs.put(b("a"), b("1"));
      rs.put(b("a"), b("2"));
      rs.remove(b("b"));
      // halt stops the JVM at once, without shutdown hooks or a close, so only what the journal
      // already synced survives.
      Runtime.getRuntime().halt(0);
    }
  }
  /** enumerateLeaf with getData: each leaf (read back from the slot's data-tail, lz4) decodes into its keys. */
  @Test public void enumerateLeafGetsTheLeaves() throws Exception {
    RegionParams p = params(0);
    RegionStrBTreeStorageType t = new RegionStrBTreeStorageType();
    // Two keys per leaf and a single bucket, so the five keys below fill leaves in one slot.
    t.nbElementInLeaf = 2;
    t.nbBloomBitsPerElement = new int[] {10};
    p.storageTypeAdd = p.storageTypeDel = t;
    p.compressionMethod1 = "lz4";
    p.nbBuckets = 1;
    RegionStore rs = new RegionStore();
    rs.open(p);
    // Values are the key followed by 1, so a decoded entry shows which key it came from.
    for (String k : new String[] {"a", "b", "c", "d", "e"}) rs.put(b(k), b(k + "1"));
    rs.flush();
    // enumerateLeaf returns the flushed leaves with their data, read back from the slot.
    RegionLeafEnumerator leaves = rs.enumerateLeaf(0, 0, -1, null, false, true, true, false);
    // A session object with no server: next ignores the slot number and hands out the leaves read
    // above, returning null once they run out.
    HTTPRegionLeafBySlotsEnumerator session = new HTTPRegionLeafBySlotsEnumerator(null, 0, 1, true) {
      @Override public RegionLeaf next(int slot) { return leaves.hasNext() ? leaves.next() : null; }
    };
    List<String> keys = new ArrayList<>();
    // The lazy enumerator pulls leaves from the session and decodes each one into its key-value
    // pairs.
    for (KV kv : new LazyDataDeletedSlotEnumerator(session, new byte[0], 0, false).kvs())
      keys.add(new String(kv.key, 0, kv.keyLen, StandardCharsets.UTF_8) + "=" + new String(kv.value, 0, kv.valueLen, StandardCharsets.UTF_8));
    // All five keys come back in order with their values.
    assertEquals(List.of("a=a1", "b=b1", "c=c1", "d=d1", "e=e1"), keys);
    // The leaf enumerator is closed only after the keys are read, since the session draws from it.
    leaves.close();
    rs.close();
  }
}
