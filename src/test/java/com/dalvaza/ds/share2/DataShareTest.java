/*
 * Checks the versioned file share from end to end. A DataShareWriter writes files into numbered
 * versions of the DataShareStorage that getShare registered under a share name. Readers open files
 * through handles that pin a version. The steps run in one sequence because each depends on the
 * version the previous one left: version 1 with two files, version 2 replacing that set, then an
 * aborted third version.
 */
package com.dalvaza.ds.share2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exa.io2.ByteWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataShareTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Closes the byte writer before returning, so the file is complete before the version is
   * committed.
   */
  static void write(DataShareWriter w, String path, String text) throws Exception {
    ByteWriter bw = w.newFile(path);
    bw.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    bw.close();
  }

  /**
   * Closes the handle in finally, because an old version stays on disk while a handle on it is
   * open, as the directory checks below show.
   */
  static String read(DataShareStorage s, String path) throws Exception {
    ByteReaderFileHandle h = s.openFileReader(path);
    try {
      return new String(h.byteReader.stream().readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      s.close(h);
    }
  }

  /** Two versions written through DataShareWriter; a handle keeps its version until closed, then it is collected. */
  @Test
  public void versionsWrittenAndRead() throws Exception {
    String root = tmp.getRoot() + "/share";
    DataShareStorage s = DataShareStorage.getShare("versions", root);
    // getShare returns the same instance when the root is given with a trailing slash.
    assertSame(s, DataShareStorage.getShare("versions", root + "/"));
    // The writer is given only the share name, not the root.
    DataShareWriter w = new DataShareWriter("versions");
    w.newVersion();
    write(w, "a.txt", "one");
    write(w, "d/b.txt", "bee");
    assertTrue(w.commit());
    assertEquals(1, s.getVersion());
    // Paths are written without a leading slash but listed with one.
    assertEquals(Arrays.asList("/a.txt", "/d/b.txt"), s.list());
    // Kept open across the next commit to show that a handle keeps reading the version it opened.
    ByteReaderFileHandle old = s.openFileReader("a.txt");

    w.newVersion();
    write(w, "a.txt", "two");
    // commit(false) still publishes version 2, and d/b.txt is no longer listed because version 2
    // holds only the files written into it.
    assertTrue(w.commit(false));
    assertEquals(2, s.getVersion());
    assertEquals("two", read(s, "a.txt"));
    assertEquals(Arrays.asList("/a.txt"), s.list());
    assertEquals("one", new String(old.byteReader.stream().readAllBytes(), StandardCharsets.UTF_8));
    assertTrue(new File(root, "1").exists());
    s.close(old);
    // Closing the last handle on version 1 removes its directory under the root.
    assertFalse(new File(root, "1").exists());

    w.newVersion();
    write(w, "a.txt", "aborted");
    // abort drops the pending version, so reads still see version 2.
    w.abort();
    assertEquals("two", read(s, "a.txt"));
    try {
      s.openFileReader("d/b.txt");
      fail();
    } catch (FileNotFoundException e) {
    }
    try {
      // The same share name under a different root is refused.
      DataShareStorage.getShare("versions", tmp.getRoot() + "/elsewhere");
      fail();
    } catch (IllegalStateException e) {
    }
  }
}
