/*
 * Tests the basic contract of LocalWormFS on a temporary directory and provides the read and write
 * helpers that the other tests import. write creates a file, writes the text as UTF-8 and flushes
 * it, but does not commit it; the caller passes the returned writer to commitFiles, commitAtoms or
 * abortFiles. read opens the file, copies its whole stream into memory and decodes it as UTF-8.
 */
package exa.io2.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WormFSTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The stream is closed by try-with-resources, and the reader is closed in finally even when
   * reading throws.
   */
  static String read(WormFS fs, String path) throws IOException {
    WormFSReader r = fs.openFile(path);
    try (InputStream in = r.stream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      r.close();
    }
  }

  /**
   * Returns the writer uncommitted, so nothing is visible until the caller commits it.
   */
  static WormFSWriter write(WormFS fs, String path, String text) throws IOException {
    WormFSWriter w = fs.newFile(path);
    w.writer().writeBytes(text.getBytes(StandardCharsets.UTF_8));
    w.flush();
    return w;
  }

  /** Nothing written is visible before its commit; an abort leaves nothing, not even a temporary file. */
  @Test
  public void commitPublishesAndAbortLeavesNothing() throws Exception {
    WormFS fs = new LocalWormFS(tmp.getRoot().toURI(), false);
    WormFSWriter a = write(fs, "/d/a", "alpha");
    WormFSWriter b = write(fs, "/d/b", "beta");
    assertFalse(fs.exists("/d/a"));
    // Both writers have flushed data, yet nothing has been committed, so the recursive listing is
    // empty.
    assertEquals(0, fs.list(null, true).length);
    fs.commitAtoms(new WormFSAtom[] { a });
    fs.abortFiles(new WormFSWriter[] { b });
    assertEquals("alpha", read(fs, "/d/a"));
    // 5 is the number of UTF-8 bytes in "alpha".
    assertEquals(5, fs.size("/d/a", false));
    assertFalse(fs.exists("/d/b"));
    // Uncommitted data lives in .wormfs-tmp under the root; after a's commit and b's abort that
    // folder holds nothing.
    assertEquals(0, new File(tmp.getRoot(), ".wormfs-tmp").list().length);
    try {
      fs.commitFiles(new WormFSWriter[] { b });
      throw new AssertionError("an aborted file was committed");
    } catch (IOException expected) {
    }
    fs.close();
  }

  /** Copies and moves are atoms too: the copy (of a path without its leading /) lands in the destination directory, the move removes its source. */
  @Test
  public void copyMoveTouchHighestFileAndUnlink() throws Exception {
    WormFS fs = new LocalWormFS(tmp.getRoot().toURI(), false);
    fs.commitFiles(new WormFSWriter[] { write(fs, "/src", "data") });
    fs.touch(new String[] { "/dir/gen.3", "/dir/gen.12", "/dir/gen.x" });
    // A source path without its leading slash is accepted, and since /dir is a directory the copy
    // lands at /dir/src.
    WormFSAtom copy = fs.copyFile("src", "/dir");
    WormFSAtom move = fs.moveFile("/src", "/moved");
    assertNull(fs.stat("/dir/src"));
    fs.commitAtoms(new WormFSAtom[] { copy, move });
    assertEquals("data", read(fs, "/dir/src"));
    assertEquals("data", read(fs, "/moved"));
    assertFalse(fs.exists("/src"));
    // gen.12 wins over gen.3, so the suffixes are compared as numbers and not as text, where "3"
    // would sort after "12".
    assertEquals("/dir/gen.12", fs.highestFile("/dir", "gen"));
    // The array form returns only the paths it removed and does not throw for /nothing, unlike the
    // single-path unlink below.
    assertArrayEquals(new String[] { "/dir" }, fs.unlink(new String[] { "/dir", "/nothing" }, true));
    try {
      fs.unlink("/nothing");
      throw new AssertionError("a missing file was unlinked");
    } catch (FileNotFoundException expected) {
    }
    fs.close();
    // The second constructor argument true opens the directory read-only, and newFile then throws
    // IOException.
    WormFS ro = new LocalWormFS(tmp.getRoot().toURI(), true);
    assertTrue(ro.isReadOnly());
    try {
      ro.newFile("/x");
      throw new AssertionError("a read-only WormFS wrote");
    } catch (IOException expected) {
    }
    ro.close();
  }
}
