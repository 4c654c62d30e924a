package exa.io2.fs;

import static exa.io2.fs.WormFSTest.read;
import static exa.io2.fs.WormFSTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** cephfs: over stubs/cephfs.c, loaded in place of libcephfs (the files land under /tmp/cephfs-stub). */
public class CephWormFSTest {
  @BeforeClass
  public static void loadStub() {
    System.load(new File("target/native/cephstub/libcephfs.so.2").getAbsolutePath());
  }

  /** Write, commit, list, read back and unlink through the factory; a file is hidden until its commit, a missing one is not found. */
  @Test
  public void writeCommitListReadUnlink() throws Exception {
    String root = "cephfs://admin@localhost/wormfs-test-" + System.nanoTime() + "/";
    WormFS fs = WormFSFactory.get(root, false);
    WormFSWriter w = write(fs, "/d/a", "alpha");
    assertFalse(fs.exists("/d/a"));
    fs.commitFiles(new WormFSWriter[] { w });
    assertEquals(List.of("d:/d", "/d/a"), WormFSKindsTest.paths(fs.list(null, true)));
    assertEquals("alpha", read(fs, "/d/a"));
    assertTrue(WormFSFactory.exists(root + "d/a"));
    assertTrue(fs.unlink("/d"));
    assertFalse(fs.exists("/d/a"));
    try {
      fs.openFile("/d/a");
      throw new AssertionError("a removed file was opened");
    } catch (FileNotFoundException expected) {
    }
    assertTrue(fs.unlink(""));
    WormFSFactory.destroy(fs);
  }
}
