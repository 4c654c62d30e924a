package exa.io2.fs;

import static exa.io2.fs.WormFSTest.read;
import static exa.io2.fs.WormFSTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** cephfs: over stubs/cephfs.c, loaded in place of libcephfs (the files land under /tmp/cephfs-stub). */
public class CephWormFSTest {
  @BeforeClass
  public static void loadStub() {
    // System.load needs an absolute path; the relative one resolves against the working directory,
    // so these tests must run from the checkout root after the stub is built.
    System.load(new File("target/native/cephstub/libcephfs.so.2").getAbsolutePath());
  }

  /** Write, commit, list, read back and unlink through the factory; a file is hidden until its commit, a missing one is not found. */
  @Test
  public void writeCommitListReadUnlink() throws Exception {
    // The nanoTime suffix gives each run its own root, because the stub's files under
    // /tmp/cephfs-stub outlive the JVM.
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

  /** A writer halted before its commit leaves its temporary file; the cleanup of another process removes it. */
  @Test
  public void cleanupRemovesTheFileOfADeadWriter() throws Exception {
    String root = "cephfs://admin@localhost/wormfs-dead-" + System.nanoTime() + "/";
    // The child gets the same class path and library path, so it finds DeadWriter and the same
    // stub library.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"), DeadWriter.class.getName(), root)
        .redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so a full pipe cannot stall the child; it is
    // also the failure message on a nonzero exit.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    WormFS temporary = WormFSFactory.get(root + ".wormfs-tmp/", true);
    assertEquals(1, temporary.list(null, false).length);
    WormFS fs = WormFSFactory.get(root, false);
    fs.cleanup();
    assertEquals(0, temporary.list(null, false).length);
    WormFSFactory.destroy(temporary);
    WormFSFactory.destroy(fs);
  }

  /** The child JVM of cleanupRemovesTheFileOfADeadWriter: writes a file and halts before its commit. */
  public static class DeadWriter {
    public static void main(String[] args) throws Exception {
      // The child JVM runs no @BeforeClass, so it loads the stub itself.
      loadStub();
      write(WormFSFactory.get(args[0], false), "/lost", "never committed");
      // halt skips shutdown hooks, so the writer is neither committed nor aborted, as in a crashed
      // process.
      Runtime.getRuntime().halt(0);
    }
  }
}
