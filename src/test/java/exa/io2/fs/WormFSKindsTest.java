/*
 * Tests two WormFS kinds besides the plain local one: memory file systems with their sub file
 * systems, and an aggregated file system that keeps generations over a local directory. Files are
 * made with the write helper of WormFSTest and are only visible once committed. The tests check a
 * whole listing in one assertion by turning it into strings with paths.
 */
package exa.io2.fs;

import static exa.io2.fs.WormFSTest.read;
import static exa.io2.fs.WormFSTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import exa.io2.Access;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WormFSKindsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Keeps the order of the listing, so the assertions also check order; a directory gets a "d:"
   * prefix, for example /d becomes "d:/d".
   */
  static List<String> paths(WormFSDEntry[] entries) {
    List<String> l = new ArrayList<>();
    for (WormFSDEntry e : entries) l.add((e.isDirectory() ? "d:" : "") + e.path);
    return l;
  }

  /** memory: names one file system per name in the process; a sub file system sees a directory of it; the factory
   *  opens no file system inside an opened one. */
  @Test
  public void memoryAndSubWormFS() throws Exception {
    WormFS fs = WormFSFactory.get("memory://kinds/one", false);
    fs.commitFiles(new WormFSWriter[] { write(fs, "/d/e/x", "ex"), write(fs, "/top", "t") });
    assertTrue(WormFSFactory.exists("memory://kinds/one"));
    assertFalse(WormFSFactory.exists("memory://kinds/other"));
    // A second MemoryWormFS on the same URI sees what was committed through the first, because the
    // name picks the storage within the process.
    WormFS again = new MemoryWormFS(new URI("memory://kinds/one"), true);
    assertEquals("ex", read(again, "/d/e/x"));
    assertEquals(List.of("d:/d", "/top"), paths(again.list(null, false)));
    again.close();

    // Paths given to the sub file system are relative to /d, and getSubPath returns the directory
    // without its leading slash.
    SubWormFS sub = (SubWormFS) fs.getSubWormFS("/d");
    assertSame(fs, sub.getRoot());
    assertEquals("d", sub.getSubPath());
    assertEquals(List.of("d:/e", "/e/x"), paths(sub.list(null, true)));
    sub.commitFiles(new WormFSWriter[] { write(sub, "/y", "why") });
    assertEquals("why", read(fs, "/d/y"));
    // Unlinking a directory of the sub file system also removes the file below it, as seen through
    // the root.
    assertTrue(sub.unlink("/e"));
    assertFalse(fs.exists("/d/e/x"));
    // fs is still open here, so the factory refuses a URI that lies inside it with
    // IllegalStateException.
    try {
      WormFSFactory.get("memory://kinds/one/d", false);
      throw new AssertionError("a WormFS inside an opened one was opened");
    } catch (IllegalStateException expected) {
    }
  }

  /** Two generations: the newer one wins, serials name them, deleting one brings the older file back. */
  @Test
  public void aggregatedOverTwoGenerations() throws Exception {
    URI uri = tmp.getRoot().toURI();
    AggregatedWormFS fs = new AggregatedWormFS(new LocalWormFS(uri, false), true);
    fs.commitFilesTo("g1", new WormFSWriter[] { write(fs, "/a/1", "one"), write(fs, "/b", "old") });
    assertFalse(fs.exists("/b"));
    fs.commitGeneration("g1");
    // /b is written again so that g2 holds a newer /b that shadows the one in g1.
    WormFSWriter b = fs.newFile("/b", EnumSet.of(Access.Write, Access.Create));
    b.writer().writeBytes("new".getBytes(StandardCharsets.UTF_8));
    fs.commitFilesTo("g2", new WormFSWriter[] { b, write(fs, "/a/2", "two") });
    fs.commitGenerations(new String[] { "g2" });
    // While generation files are not hidden, the listing also shows one /awormfsgen.<serial> file
    // for each generation; in a fresh directory the serials are 1 and 2.
    assertEquals(List.of("d:/a", "/a/1", "/a/2", "/awormfsgen.1", "/awormfsgen.2", "/b"), paths(fs.list(null, true)));
    fs.setHiddenGeneration(true);
    assertEquals(List.of("d:/a", "/a/1", "/a/2", "/b"), paths(fs.list(null, true)));
    assertEquals("new", read(fs, "/b"));
    long[] serials = fs.getSerials();
    assertEquals(2, serials.length);
    // /b exists in both generations, and its serial is the serial of g2, the newer one.
    assertEquals(fs.getGenerationSerial("g2"), fs.getSerial("/b"));
    assertEquals("g1", fs.getGeneration(fs.getSerial("/a/1")));
    assertEquals(2, fs.getGenerationCount(serials[1]));
    assertEquals(AggregatedWormFS.Origin.AGGREGATE, fs.getOrigin("/a/2"));
    assertEquals("/awormfsgen." + serials[0], fs.getGenerationInfo(serials[0]).path);
    fs.close();

    // A new AggregatedWormFS over the same directory finds both generations again from the files
    // on disk.
    AggregatedWormFS reopened = new AggregatedWormFS(new LocalWormFS(uri, false), true);
    reopened.setHiddenGeneration(true);
    // Deleting g2 removes /a/2 and the newer /b, so read returns g1's "old" and only the first
    // serial is left.
    reopened.deleteGeneration("g2");
    assertEquals("old", read(reopened, "/b"));
    assertFalse(reopened.exists("/a/2"));
    assertArrayEquals(new long[] { serials[0] }, reopened.getSerials());
    reopened.unlink("/a");
    assertEquals(List.of("/b"), paths(reopened.list(null, true)));
    reopened.close();
  }
}
