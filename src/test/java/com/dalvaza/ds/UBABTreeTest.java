/*
 * Tests an on-disk B-tree keyed by strings or by long fingerprints. build writes entries through
 * the builder into data and index files, and optionally a Bloom filter file. Each test then
 * reopens those files for reading through UBABTreeData. Checks cover point lookups, key-order and
 * prefix iteration, the Bloom filter being applied to lookups, the ascending order required of
 * keys, and the leaf compression codecs.
 */
package com.dalvaza.ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UBABTreeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String path(String name) {
    return tmp.getRoot() + "/" + name;
  }

  // 300 keys k000..k299 in leaves of 4 under index blocks of 64 bytes: four index levels.
  private void build(String name, String bloom, int from, int to) {
    // 64 is the index block size; the files go under the temporary root with the given name.
    UBABTreeBuilder b = new UBABTreeBuilder(path(name + ".data"), path(name + ".idx"), 64, bloom == null ? null : path(bloom), 1000);
    b.setNbElementsInLeaves(4);
    for (int i = from; i < to; i++) b.addEntry(String.format("k%03d", i), new byte[] {(byte) i});
    b.flush(true);
    b.close();
  }

  @Test
  public void treeBuiltWithBloomFilterIsReadAndIterated() {
    build("t", "t.bloom", 0, 300);
    UBABTreeData data = new UBABTreeData(path("t.data"), path("t.idx"), path("t.bloom"));
    UBABTree tree = new UBABTree(data);
    for (int i = 0; i < 300; i += 7) assertArrayEquals(new byte[] {(byte) i}, tree.getEntry(String.format("k%03d", i)));
    // "k300" sorts after the last key and "a" before the first, so both miss at the edges of the
    // tree.
    assertNull(tree.getEntry("k300"));
    assertNull(tree.getEntry("a"));
    assertArrayEquals(new byte[] {42}, tree.getEntry("k042".getBytes(StandardCharsets.UTF_8)));

    List<String> keys = new ArrayList<>();
    for (UBABTreeAbstractIterator it = new UBABTreePrefixIterator(data, "k12"); !it.end(); it.next()) keys.add(it.getKeyString());
    // Prefix "k12" matches k120 to k129: ten keys, returned in key order.
    assertEquals(10, keys.size());
    assertEquals("k120", keys.get(0));
    assertEquals("k129", keys.get(9));
    int n = 0;
    // Key kNNN holds the byte NNN, so in key order the value equals the counter; the cast wraps
    // both sides the same way from 128 on.
    for (UBABTreeIterator it = new UBABTreeIterator(data); !it.end(); it.next()) assertEquals((byte) n++, it.getValue()[0]);
    assertEquals(300, n);
    // Starting from "z", which sorts after every key, the iterator is already at its end.
    assertTrue(new UBABTreeIterator(data, "z".getBytes(StandardCharsets.UTF_8)).end());

    // The index keys, serialized beside the index as a compiled trie: leaf k004 starts after the first leaf.
    UBADeserializedTrie tst = new UBADeserializedTrie(new UBADeserializedTrieData(path("t.idx.tst")));
    assertNotEquals(0, tst.getEntry("k004")[7]);
    // With four keys per leaf the leaves start at k000, k004 and so on; k005 falls inside a leaf
    // and is not an index key.
    assertNull(tst.getEntry("k005"));
  }

  @Test
  public void lookupsGoThroughTheBloomFilter() {
    build("t", null, 0, 300);
    build("other", "other.bloom", 500, 501);
    UBABTree plain = new UBABTree(new UBABTreeData(path("t.data"), path("t.idx")));
    UBABTree filtered = new UBABTree(new UBABTreeData(path("t.data"), path("t.idx"), path("other.bloom")));
    assertArrayEquals(new byte[] {7}, plain.getEntry("k007"));
    // The filter was built from the other tree's single key k500, so it rejects k007 even though
    // the data and index files hold it.
    assertNull(filtered.getEntry("k007"));
  }

  @Test
  public void fingerprintKeysAndOrder() {
    UBABTreeBuilder b = new UBABTreeBuilder(path("f.data"), path("f.idx"), 4096);
    b.addEntry(1L, new byte[] {1});
    b.addEntry(256L, new byte[] {2});
    try {
      // Fingerprints must ascend: 2 after 256 throws and is not stored, as the later lookup of 2
      // confirms.
      b.addEntry(2L, new byte[] {3});
      assertTrue("out of order", false);
    } catch (IllegalArgumentException expected) {
    }
    b.flush(false);
    UBABTree tree = new UBABTree(new UBABTreeData(path("f.data"), path("f.idx")));
    assertArrayEquals(new byte[] {2}, tree.getEntry(256L));
    assertNull(tree.getEntry(2L));
  }

  @Test
  public void leafCodecsRoundTrip() throws Exception {
    // Highly repetitive text, so every codec is expected to make it smaller.
    byte[] leaf = "key1 value1 key2 value2 key3 value3 key1 value1 key2 value2 key3 value3".repeat(20).getBytes(StandardCharsets.UTF_8);
    for (StrBTreeLeafCompressInterface c : new StrBTreeLeafCompressInterface[] {new FastLZStrBTreeLeafCompress(),
        new GZIPStrBTreeLeafCompress(), new LCSStrBTreeLeafCompress(), new LZ4StrBTreeLeafCompress()}) {
      byte[] packed = c.compress(leaf);
      assertTrue(packed.length < leaf.length);
      assertArrayEquals(leaf, c.decompress(packed));
    }
    // The GZIP codec writes gzip, as exa.io2 reads it.
    byte[] packed = new GZIPStrBTreeLeafCompress().compress(leaf);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The JDK's own gzip reader restores the input, so the codec writes standard gzip.
    new GZIPInputStream(new ByteArrayInputStream(packed)).transferTo(out);
    assertArrayEquals(leaf, out.toByteArray());
    try {
      // Three arbitrary bytes do not form a valid LZ4 block, and the codec must report this as
      // IllegalArgumentException.
      new LZ4StrBTreeLeafCompress().decompress(new byte[] {1, 2, 3});
      assertFalse("corrupt input", true);
    } catch (IllegalArgumentException expected) {
    }
  }
}
