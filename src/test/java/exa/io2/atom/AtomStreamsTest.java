/*
 * Tests key-value atom streams kept in a WormFS under a temporary folder: writing and committing
 * streams, merging them in key order, the batch and plain Java readers, external sort, seeks
 * through a block index and diff-coded keys. The write helper takes records as strings, "k=v" for
 * a value and "-k" for a deletion, and read turns records back into that form so expectations
 * compare as lists. A stream is read only after fs.commitAtoms has been called on its writer.
 */
package exa.io2.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import exa.io2.Access;
import exa.io2.Comparator;
import exa.io2.Compression;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSFactory;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtomStreamsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private WormFS fs;

  @Before public void open() throws Exception { fs = WormFSFactory.get(tmp.getRoot().toURI(), false); }
  @After public void close() throws Exception { fs.close(); }

  static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }
  static String s(byte[] b, int len) { return new String(b, 0, len, StandardCharsets.UTF_8); }

  /** Writes "key=value" pairs ("-key" deletes the key) and commits the file. */
  void write(String path, Compression cp, String... kvs) throws Exception {
    WFSOStream out = FPOStream.build(fs, path, cp);
    for (String kv : kvs) {
      if (kv.startsWith("-")) out.deleteKey(b(kv.substring(1)));
      else out.appendKV(b(kv.split("=")[0]), b(kv.split("=")[1]));
    }
    fs.commitAtoms(new WormFSAtom[] { out });
    out.close();
  }

  static List<String> read(FPIStream in) throws Exception {
    List<String> got = new ArrayList<>();
    for (KV kv : in.kvs())
      got.add(kv.deleted ? "-" + s(kv.key, kv.keyLen) : s(kv.key, kv.keyLen) + "=" + s(kv.value, kv.valueLen));
    return got;
  }

  /** Two streams (one gzipped) merge in key order into a third; deletions and equal keys go through. */
  @Test
  public void mergeInKeyOrder() throws Exception {
    write("/s/a", Compression.None, "apple=1", "cherry=3", "plum=5");
    write("/s/b.gz", Compression.GZip, "banana=2", "-cherry", "pear=4");
    // The gzipped stream must be opened with the same compression it was written with.
    List<FPIStream> in = Arrays.asList(FPIStream.build(fs, "/s/a"), FPIStream.build(fs, "/s/b.gz", Compression.GZip));
    Merger m = new Merger(Comparator.AtomKey, in);
    WFSOStream out = FPOStream.build(fs, "/s/merged");
    assertTrue(m.merge(out));
    fs.commitAtoms(new WormFSAtom[] { out });
    m.close();
    // Both cherry records survive the merge, with the value from /s/a ahead of the deletion from
    // /s/b.gz.
    assertEquals(Arrays.asList("apple=1", "banana=2", "cherry=3", "-cherry", "pear=4", "plum=5"),
                 read(FPIStream.build(fs, "/s/merged")));

    // uniq keeps the record of the last stream
    Merger u = new Merger(Comparator.AtomKey, Arrays.asList(FPIStream.build(fs, "/s/a"),
        FPIStream.build(fs, "/s/b.gz", Compression.GZip)), true);
    // Only one record per key remains, so cherry=3 from /s/a gives way to -cherry.
    assertEquals(Arrays.asList("apple=1", "banana=2", "-cherry", "pear=4", "plum=5"), read(u));
  }

  /** The batch reader and the pure-Java AtomInputStream read what the C++ writer wrote. */
  @Test
  public void batchAndJavaReaders() throws Exception {
    write("/s/a", Compression.None, "k1=v1", "-k2", "k3=a much longer value");
    ByteBuffer nio = ByteBuffer.allocateDirect(32);
    BatchKVIterator it = new BatchKVIterator(Logger.getLogger("test"), FPIStream.build(fs, "/s/a"), nio, new byte[32]);
    List<String> got = new ArrayList<>();
    while (it.hasNext()) {
      BatchKV kv = it.next();
      // Key and value are slices of kv.buf, located by their offsets and lengths.
      String key = new String(kv.buf, kv.keyOffset, kv.keyLen, StandardCharsets.UTF_8);
      got.add(kv.deleted ? "-" + key : key + "=" + new String(kv.buf, kv.valueOffset, kv.valueLen, StandardCharsets.UTF_8));
    }
    it.close();
    assertEquals(Arrays.asList("k1=v1", "-k2", "k3=a much longer value"), got);

    write("/s/c", Compression.None, "x=1", "y=22");
    // AtomInputStream reads the raw committed bytes, and fetchKV refills the same KV each time
    // until it returns false.
    try (InputStream raw = fs.openFile("/s/c").stream(); AtomInputStream in = new AtomInputStream(raw)) {
      KV kv = new KV();
      assertTrue(in.fetchKV(kv));
      assertEquals("x", s(kv.key, kv.keyLen));
      assertTrue(in.fetchKV(kv));
      assertEquals("22", s(kv.value, kv.valueLen));
      assertFalse(in.fetchKV(kv));
    }
  }

  /** An unsorted stream sorts through several runs of the SorterMerger into target/merged. */
  @Test
  public void externalSort() throws Exception {
    List<String> kvs = new ArrayList<>();
    // 7919 is prime and so shares no factor with 300, which makes i * 7919 % 300 visit each of 0
    // to 299 once in shuffled order. The extra k005 record makes 301 records with one duplicate
    // key.
    for (int i = 0; i < 300; i++) kvs.add(String.format("k%03d=v%d", (i * 7919) % 300, i));
    kvs.add("k005=last");
    write("/in", Compression.None, kvs.toArray(new String[0]));
    SorterMerger sm = new SorterMerger(fs, "/sort", Comparator.AtomKey, 1000);
    sm.sort(FPIStream.build(fs, "/in"), true);
    // run.2 existing shows the input was split into more than one run.
    assertTrue(fs.exists("/sort/sort/run.2"));
    List<String> got = read(FPIStream.build(fs, "/sort/merged"));
    // 300 records come back, not 301: k005 keeps only the later "k005=last".
    assertEquals(300, got.size());
    for (int i = 0; i < 300; i++) assertTrue(got.get(i).startsWith(String.format("k%03d=", i)));
    assertEquals("k005=last", got.get(5));
  }

  /** A seekable file goes straight to a prefix through its block index. */
  @Test
  public void seekInIndexedFile() throws Exception {
    EnumSet<Access> w = EnumSet.of(Access.Create, Access.Write);
    WFSOStream out = FPOStream.build(fs, "/idx", w, -1L, true, 64, Compression.None);
    // Only even keys are written, key000, key002 and so on up to key198, and the index is written
    // as /idx.idx.
    for (int i = 0; i < 200; i += 2) out.appendKV(b(String.format("key%03d", i)), b("value" + i));
    fs.commitAtoms(new WormFSAtom[] { out });
    assertTrue(fs.exists("/idx.idx"));

    FPIStream in = FPIStream.build(fs, "/idx", EnumSet.of(Access.Read), -1L, true, null, Compression.None);
    // The seek lands on the first key carrying the prefix "key15", which is key150.
    in.seekToPrefix(b("key15"));
    KV kv = new KV();
    assertTrue(in.fetchKV(kv));
    assertEquals("key150", s(kv.key, kv.keyLen));
    // seekTo returns true on an exact key. key043 is absent, so it returns false, and the next
    // fetch yields the following key, key044.
    assertTrue(((BlockIStream) in).seekTo(b("key042")));
    assertFalse(((BlockIStream) in).seekTo(b("key043")));
    assertTrue(in.fetchKV(kv));
    assertEquals("key044", s(kv.key, kv.keyLen));
    // A key past the last one returns false, and nothing is left to fetch.
    assertFalse(((BlockIStream) in).seekTo(b("key999")));
    assertFalse(in.fetchKV(kv));
    in.close();
  }

  /** Keys diff-coded on the way out come back whole. */
  @Test
  public void diffCoding() throws Exception {
    WFSOStream file = FPOStream.build(fs, "/diff");
    DiffEncoder enc = new DiffEncoder(file);
    enc.appendKV(b("prefix/a"), b("1"));
    enc.appendKV(b("prefix/ab"), b("2"));
    enc.deleteKey(b("prefix/b"));
    fs.commitAtoms(new WormFSAtom[] { file });
    KV raw = new KV();
    FPIStream coded = FPIStream.build(fs, "/diff");
    // Skipping the first record makes the raw fetch return the second key, which shares 8 bytes
    // with "prefix/a". Its stored key is therefore 2 bytes long instead of 9.
    coded.skip();
    assertTrue(coded.fetchKV(raw));
    assertEquals(2, raw.keyLen); // Ref 8 + "b"
    assertEquals(Arrays.asList("prefix/a=1", "prefix/ab=2", "-prefix/b"), read(new DiffDecoder(FPIStream.build(fs, "/diff"))));
  }
}
