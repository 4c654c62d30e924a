/*
 * Tests the FileRAM access types (memory map, pread, sequential and page cache) over one
 * 20000-byte random file written once into a WormFS in a temporary directory. Every read goes
 * through a FileRAM.ThreadData made from the opened file. The tests also check that the bytes stay
 * readable after the FileRAM closes until the thread data is released, and that XMMap and page
 * cache statistics follow mappings and pages.
 */
package exa.io2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.util.buffer.IByteBuffer;
import com.dalvaza.xmmap.XMMap;
import com.dalvaza.xmmap.messages.XMMapMappingStats;
import com.dalvaza.xmmap.messages.XMMapStats;

import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSWriter;

import java.io.EOFException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileRAMTest {
  static WormFS fs;
  static byte[] content = new byte[20000];

  @BeforeClass
  public static void writeFile() throws Exception {
    new Random(7).nextBytes(content);
    fs = WormFSFactory.get(Files.createTempDirectory("fileram").toUri().toString());
    WormFSWriter w = fs.newFile("/dict/data");
    w.writer().writeBytes(content);
    // The file becomes readable only once commitFiles is called with its writer.
    fs.commitFiles(new WormFSWriter[] {w});
  }

  /** The GDS dictionaries' way: map the file, read it through the thread data's buffer. */
  @Test
  public void mappedFileReadsThroughThreadData() throws Exception {
    FileRAM file = fs.openFileRAM("dict/data", FileRAM.Types.MMap);
    FileRAM.ThreadData td = file.new ThreadData();
    assertEquals(content.length, td.mappingSize());
    IByteBuffer b = td.acquireByteBuffer();
    assertArrayEquals(content, b.asByteArray(0, content.length));
    assertEquals(content[19999], b.get(19999));
    td.releaseByteBuffer(b);
    td.release();
    file.close();
  }

  /** PRead reads on demand: ranges and copies; past the end fails. */
  @Test
  public void preadFileCopiesRanges() throws Exception {
    FileRAM file = fs.openFileRAM("/dict/data", FileRAM.Types.PRead);
    FileRAM.ThreadData td = file.new ThreadData();
    byte[] got = new byte[100];
    // Only 50 of the 100 bytes asked for exist past 19950, so copyData returns 50, and the + 50
    // brings it to 100.
    assertEquals(100, td.copyData(19950, got, 0, 100) + 50);
    assertArrayEquals(Arrays.copyOfRange(content, 19950, 20000), Arrays.copyOf(got, 50));
    // The address covers 8 bytes from offset 1000, so addr + 3 is content byte 1003.
    long addr = td.acquireDataAddrEx(1000, 8);
    assertEquals(td.unsafe.getByte(addr + 3), content[1003]);
    td.releaseDataAddr(addr);
    try {
      // 19999 + 2 runs past the 20000-byte end and must throw EOFException.
      td.acquireDataAddrEx(19999, 2);
      fail();
    } catch (EOFException e) {
    }
    try {
      // The address was already released, so releasing it a second time throws
      // IllegalArgumentException.
      td.releaseDataAddr(addr);
      fail();
    } catch (IllegalArgumentException e) {
    }
    file.close();
    td.release();
  }

  /** The thread data keeps the bytes of a closed FileRAM; a new one cannot be made. */
  @Test
  public void closedFileRAM() throws Exception {
    FileRAM file = fs.openFileRAM("dict/data", FileRAM.Types.Sequential);
    FileRAM.ThreadData td = file.new ThreadData();
    file.close();
    // The thread data still reaches the bytes after file.close().
    assertEquals(content[5], td.unsafe.getByte(td.acquireDataAddr() + 5));
    td.release();
    try {
      // A closed FileRAM refuses to make a new thread data.
      file.new ThreadData();
      fail();
    } catch (IllegalStateException e) {
    }
  }

  @Test
  public void xmmapListsOpenMappings() throws Exception {
    FileRAM file = fs.openFileRAM("dict/data", FileRAM.Types.MMap, false, true);
    FileRAM.ThreadData td = file.new ThreadData();
    long addr = td.acquireDataAddr();
    td.releaseDataAddr(addr);
    XMMapStats stats = XMMap.getStats(true);
    assertTrue(has(stats, addr));
    assertTrue(stats.populatedMemory >= content.length);
    // With false, the statistics list no mappings.
    assertTrue(XMMap.getStats(false).mappings.isEmpty());
    file.close();
    assertTrue(has(XMMap.getStats(true), addr));  // the thread data still holds it
    td.release();
    XMMapStats after = XMMap.getStats(true);
    assertFalse(has(after, addr));
    // Mappings still open equal those created minus those released.
    assertEquals(after.totalCreatedMappingCount - after.totalReleasedMappingCount, after.mappingCount);
  }

  static boolean has(XMMapStats stats, long addr) {
    for (XMMapMappingStats m : stats.mappings) {
      if (m.address == addr && m.length == content.length) return true;
    }
    return false;
  }

  /** A cache of two pages: hits, faults, evictions and pinned pages. */
  @Test
  public void pageCache() throws Exception {
    PageCacheManager manager = PageCacheManager.newFileManager(2);
    // The counts below fit 4096-byte pages. 3000 to 8000 touches pages 0 and 1 (two lookups, two
    // faults), and offset 4100 hits page 1 again and keeps it locked, giving 3 lookups and 1 hit.
    PageCache cache = PageCache.fromManager(manager, 8192, 4096, 0, 0, 0, 0, 16, null);
    FileRAM file = fs.openFileRAM("dict/data", FileRAM.Types.PageCache, cache);
    FileRAM.ThreadData td = file.new ThreadData();
    byte[] got = new byte[5000];
    assertEquals(5000, td.copyData(3000, got));
    assertArrayEquals(Arrays.copyOfRange(content, 3000, 8000), got);
    long addr = td.acquireDataAddrEx(4100, 16);
    assertEquals(content[4101], td.unsafe.getByte(addr + 1));
    PageCacheStats s = cache.getStatistics();
    assertEquals(1, s.nbFiles);
    assertEquals(3, s.nbLookups);
    assertEquals(1, s.nbHits);
    assertEquals(2, s.nbFaults);
    assertEquals(1, s.locked);
    assertEquals(2, s.size);
    // Offset 19000 is on page 4. With both slots full and page 1 pinned, page 0 is the one
    // evicted.
    assertEquals(content[19000], td.unsafe.getByte(td.acquireDataAddrEx(19000, 1)));
    s = cache.getStatistics();
    assertEquals(1, s.nbHotFaults);  // page 0 evicted, page 1 pinned
    assertEquals(2, s.locked);
    td.release();
    file.close();
    s = cache.getStatistics();
    assertEquals(0, s.nbFiles);
    // After the release and close, both pages are back on the free list.
    assertEquals(2, s.free);
    cache.release();
    manager.release();
  }
}
