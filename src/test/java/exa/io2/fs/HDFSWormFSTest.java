package exa.io2.fs;

import static exa.io2.fs.WormFSTest.read;
import static exa.io2.fs.WormFSTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** hdfs: against Hadoop's mini cluster, through the HDFSProxyServer child JVM. */
public class HDFSWormFSTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static MiniDFSCluster cluster;

  @BeforeClass
  public static void start() throws Exception {
    Configuration conf = new Configuration();
    // The cluster keeps its data under the class rule's folder, which is deleted after the class.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.getRoot().getPath());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    WormFSFactory.disableXMMAP();
  }

  @AfterClass
  public static void stop() {
    // cluster stays null when start failed before the build, and @AfterClass still runs.
    if (cluster != null) cluster.shutdown();
  }

  /** Write, commit, list, read back and unlink through the factory; a file is hidden until its commit, a missing one is not found. */
  @Test
  public void writeCommitListReadUnlink() throws Exception {
    assertTrue(HDFSWormFS.isSupported());
    // The mini cluster picks its own name node port.
    String root = "hdfs://localhost:" + cluster.getNameNodePort() + "/wormfs/";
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
    WormFSFactory.destroy(fs);
  }

  /** A read-write open below a file fails with Hadoop's message instead of hanging (opened as the factory does, without
   *  its lock, which a hang would keep from the other tests). */
  @Test(timeout = 60000)
  public void openBelowAFileFails() throws Exception {
    String root = "hdfs://localhost:" + cluster.getNameNodePort() + "/below/";
    WormFS fs = WormFSFactory.get(root, false);
    fs.commitFiles(new WormFSWriter[] { write(fs, "/a.txt", "file") });
    try {
      // This is the bare constructor rather than WormFSFactory.get, so a hang holds no factory
      // lock; the timeout turns a hang into a failure.
      new HDFSWormFS(new URI(root + "a.txt/sub/"), false, false, "", null, 0, 0, false);
      throw new AssertionError("a WormFS was opened below a file");
    } catch (IOException expected) {
      // The message must name the file that stands in the way, not the requested sub path.
      assertTrue(expected.getMessage(), expected.getMessage().contains("/below/a.txt"));
    }
    WormFSFactory.destroy(fs);
  }
}
