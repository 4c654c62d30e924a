package exa.io2.fs;

import static exa.io2.fs.WormFSTest.read;
import static exa.io2.fs.WormFSTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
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
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.getRoot().getPath());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
  }

  @AfterClass
  public static void stop() {
    if (cluster != null) cluster.shutdown();
  }

  /** Write, commit, list, read back and unlink through the factory; a file is hidden until its commit, a missing one is not found. */
  @Test
  public void writeCommitListReadUnlink() throws Exception {
    assertTrue(HDFSWormFS.isSupported());
    String root = "hdfs://localhost:" + cluster.getNameNodePort() + "/wormfs/";
    WormFSFactory.disableXMMAP();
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
}
