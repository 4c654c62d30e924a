/*
 * Tests GDS tables stored on a WormFS in a temporary folder. Each generation is written as a slot
 * through a SlotBuilder and committed. Readers, enumerators and compaction then see the slots
 * merged, so that a newer slot's deletions and values hide older ones. Each test gets a fresh file
 * system and table t from open, and close closes the file system after the test. The helpers build
 * slots from key=value strings and turn enumerations into key lists, with a minus sign marking
 * deleted keys.
 */
package com.dalvaza.gds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.util.buffer.ByteBufferFactory;

import exa.io2.atom.KV;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSFactory;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GDSTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private WormFS fs;
  private Table table;

  /**
   * Runs before each test: a new WormFS over the temporary folder and the table t of the store
   * named store.
   */
  @Before public void open() throws Exception {
    fs = WormFSFactory.get(tmp.getRoot().toURI(), false);
    table = new GDS(fs, "store").getTable("t");
  }
  @After public void close() throws Exception { fs.close(); }

  static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /** Writes "key=value" pairs ("-key" deletes the key) into a new slot and commits it. */
  void slot(int gen, SlotParams params, String... kvs) throws Exception {
    SlotBuilder sb = table.newSlot(gen, params);
    for (String kv : kvs) {
      // The split is at the first '=', so a value may itself contain '='.
      if (kv.startsWith("-")) sb.deleteKey(b(kv.substring(1)));
      else sb.appendKV(b(kv.substring(0, kv.indexOf('='))), b(kv.substring(kv.indexOf('=') + 1)));
    }
    // The slot becomes visible to readers only once committed, and the builder is closed only
    // after the commit.
    fs.commitAtoms(new WormFSAtom[] {sb});
    sb.close();
  }

  /** The keys of an enumeration, "-key" for a deleted one. */
  static List<String> keys(Enumerator e) throws Exception {
    List<String> out = new ArrayList<>();
    // Only the first keyLen bytes of kv.key belong to the key.
    for (KV kv : e.kvs()) out.add((kv.deleted ? "-" : "") + new String(kv.key, 0, kv.keyLen, StandardCharsets.UTF_8));
    // Closes the enumeration once drained, so callers hand it over and don't close it themselves.
    e.close();
    return out;
  }

  static SlotEnumParams enumParams(String prefix, boolean withDeleted) {
    // A null prefix means no prefix filter; withDeleted decides whether deleted keys come back as
    // entries.
    return SlotEnumParams.dataDeleted(StorageEnumParams.mmap(false, false, false, prefix == null ? null : b(prefix), -1, false, false, true, withDeleted));
  }

  @Test public void newerDeletionMasksOlderKeys() throws Exception {
    // Generation 0 is written as a strBTree with lcs; generation 1 passes null params.
    SlotParams lcs = SlotParams.dataDeleted(StorageParams.strBTree(1000, 16, 10, "lcs"), false);
    slot(0, lcs, "ab=1", "ac=2", "b=3");
    slot(1, null, "-ac", "ad=4");
    TableReader reader = table.open();
    TableReaderTD td = reader.threadData();
    assertArrayEquals(b("1"), td.getEntry(ByteBufferFactory.newByteBuffer(b("ab"))).asByteArray());
    // ac exists in generation 0 but generation 1 deletes it, so getEntry gives null and isDeleted
    // is true.
    assertNull(td.getEntry(ByteBufferFactory.newByteBuffer(b("ac"))));
    assertTrue(td.isDeleted(ByteBufferFactory.newByteBuffer(b("ac"))));
    assertFalse(td.hasEntry(ByteBufferFactory.newByteBuffer(b("zz"))));
    // size counts the live keys ab, ad and b; ac is masked.
    assertEquals(3, td.size());
    assertEquals(List.of("ab", "ad", "b"), keys(table.enumerate()));
    // With prefix a and deletions shown, the masked ac comes back as -ac in key order, and b is
    // left out.
    assertEquals(List.of("ab", "-ac", "ad"), keys(table.enumerate(enumParams("a", true))));
    TableEnumerator e = reader.openEnumerator(enumParams(null, false));
    // reset positions the enumerator at b, the last key, so only b remains.
    e.reset(b("b"));
    assertEquals(List.of("b"), keys(e));
    td.close();
    reader.close();
  }

  /** A strBTree reads only the leaves a lookup needs, behind its bloom filter, and enumerates its leaves with leafOnly. */
  @Test public void strBTreeLeavesAndBloomFilter() throws Exception {
    // The raw leaf checked below holds exactly c and d, so leaves here hold two keys each: a,b
    // then c,d then e.
    slot(0, SlotParams.dataDeleted(StorageParams.strBTree(1000, 2, 64, "gzip"), false), "a=1", "b=2", "c=3", "d=4", "e=5");
    TableReader reader = table.open();
    TableReaderTD td = reader.threadData();
    assertArrayEquals(b("4"), td.getEntry(ByteBufferFactory.newByteBuffer(b("d"))).asByteArray());
    assertArrayEquals(b("3"), td.getEntry(ByteBufferFactory.newByteBuffer(b("c"))).asByteArray());
    for (int i = 0; i < 100; i++) assertFalse(td.hasEntry(ByteBufferFactory.newByteBuffer(b("x" + i))));
    // c and d sit in the same leaf, so the two lookups cost one disk read, and the bloom filter
    // rejects all 100 absent keys without a read.
    assertEquals(1, td.diskReads());
    assertEquals(0, td.bloomFilterErrors());
    td.close();
    reader.close();
    // Enumerates leaves starting at c; each entry carries a leaf's first key and, as value, a
    // reference into the slot's files.
    Enumerator leaves = table.enumerate(SlotEnumParams.dataDeleted(StorageEnumParams.sequential(b("c"), true, false, true, false)));
    KV leaf = leaves.kvs().iterator().next();
    assertEquals("c", new String(leaf.key, 0, leaf.keyLen, StandardCharsets.UTF_8));
    // The reference is read little-endian: two ints that are 0 here, then the 8-byte offset and
    // 4-byte size of the compressed leaf in data-tail.
    ByteBuffer ref = ByteBuffer.wrap(leaf.value).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0, ref.getInt());
    assertEquals(0, ref.getInt());
    int offset = (int) ref.getLong(), size = ref.getInt();
    byte[] tail = Files.readAllBytes(tmp.getRoot().toPath().resolve("store/t/slot_0_0/data-tail"));
    // Only size bytes from offset are gunzipped, giving c, 3, d and 4, each preceded by one byte.
    byte[] raw = new GZIPInputStream(new ByteArrayInputStream(tail, offset, size)).readAllBytes();
    assertArrayEquals(new byte[] {2, 'c', 2, '3', 2, 'd', 2, '4'}, raw);
    leaves.close();
  }

  @Test public void compactionDropsDeletedKeys() throws Exception {
    slot(0, null, "a=1", "b=2");
    slot(1, null, "-a", "c=3");
    // Compacting generations 0 to 1 with the final flag true gives one slot in which a's deletion
    // has removed a itself.
    WormFSAtom compacted = table.compact(0, 1, SlotParams.dataDeleted(StorageParams.strBTree(1000, 16, 10), true));
    fs.commitAtoms(new WormFSAtom[] {compacted});
    assertEquals(1, table.listSlots(false).length);
    // listSlots(true) also counts the two replaced slots still on disk: 1 + 2 = 3.
    assertEquals(3, table.listSlots(true).length);
    assertEquals(List.of("b", "c"), keys(table.enumerate(enumParams(null, true))));
    // Two added keys (b and c) and no deletions remain over the compacted span.
    assertEquals(2, table.addedCount(0, 1));
    assertEquals(0, table.deletedCount(0, 1));
    // Removes the replaced slots, leaving only the compacted one.
    table.removeUselessSlots(false);
    assertEquals(1, table.listSlots(true).length);
  }

  @Test public void ramFlushedIntoASlot() throws Exception {
    slot(0, null, "c=old", "d=4");
    // The Ram holds writes in memory until they are flushed into a slot.
    Ram ram = new Ram("lz4");
    Writer w = ram.writer();
    w.appendKV(b("a"), b("1"));
    w.appendKV(b("b"), b("2"));
    w.deleteKey(b("c"));
    // The Ram's reader sees its writes before any flush, including the deletion of c.
    DictionaryTD td = (DictionaryTD) ram.reader().threadData();
    assertArrayEquals(b("2"), td.getEntry(ByteBufferFactory.newByteBuffer(b("b"))).asByteArray());
    assertTrue(td.isDeleted(ByteBufferFactory.newByteBuffer(b("c"))));
    assertEquals(List.of("a", "b", "-c"), keys(ram.enumerate(true)));
    // addedCount counts a and b; the deletion of c isn't counted.
    assertEquals(2, ram.addedCount());
    // The flushed slot's deletion of c hides c=old from generation 0, so the table enumerates a, b
    // and d.
    fs.commitAtoms(new WormFSAtom[] {ram.flushToSlot(table)});
    // Flushing resets the Ram's count.
    assertEquals(0, ram.addedCount());
    assertEquals(List.of("a", "b", "d"), keys(table.enumerate()));
    w.appendKV(b("e"), b("5"));
    // flush without a table returns a RamFlusher over what was written since the last flush, which
    // is only e.
    RamFlusher flusher = (RamFlusher) ram.flush();
    assertEquals(List.of("e"), keys(flusher));
    assertEquals(1, flusher.addedCount());
    // The buffer is empty once its contents are handed to the flusher.
    assertEquals(0, ram.currentBufferSize());
  }
}
