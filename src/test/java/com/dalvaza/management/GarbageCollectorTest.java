/*
 * Runs the garbage collector over a worm file system in a temporary folder. In the first case, one
 * collectable registers the file to keep, and the run must delete the others and then call back
 * once it has finished. In the second case, a sub file system nested two levels deep is refused
 * before any file is touched.
 */
package com.dalvaza.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSWriter;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GarbageCollectorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A run removes the files that no collectable registered (and their emptied directory), keeps the registered ones. */
  @Test
  public void removesUnregisteredFilesAndKeepsRegisteredOnes() throws Exception {
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI().toString(), false);
    fs.commitFiles(fs.newFiles(new String[] { "/keep/a", "/old/b", "/old/c" }));
    // A one-element array lets the anonymous callback record that onAfterGc ran.
    final boolean[] after = { false };
    GarbageCollector.Collectable registered = new GarbageCollector.Collectable() {
      // Registered paths are written without a leading slash, unlike the paths passed to newFiles.
      @Override public void onBeforeGc(GarbageCollector.GarbageCollectorContext ctx) { ctx.registerFiles(Collections.singleton("keep/a")); }
      @Override public void onGcInterrupted(Throwable cause) { }
      @Override public void onAfterGc() { after[0] = true; }
    };
    GarbageCollector gc = new GarbageCollector(fs, "test", Collections.singletonList(registered), 0);
    assertTrue(gc.run());
    assertTrue(after[0]);
    assertTrue(fs.exists("/keep/a"));
    assertFalse(fs.exists("/old/b"));
    assertFalse(fs.exists("/old"));
    // Two removals are counted, /old/b and /old/c; the emptied /old directory is not among them.
    assertEquals(2, gc.getStats().removedNbFiles);
    WormFSFactory.destroy(fs);
  }

  /** A sub file system of a sub file system is refused, and nothing is deleted, inside it or out. */
  @Test
  public void twoLevelSubWormFSIsRefused() throws Exception {
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI().toString(), false);
    // /z/victim.txt lies outside the sub tree but under a name equal to its last component, so
    // collecting the wrong root would reach it.
    fs.commitFiles(fs.newFiles(new String[] { "/area/z/old", "/z/victim.txt" }));
    try {
      GarbageCollector.run(fs.getSubWormFS("area").getSubWormFS("z"), Collections.<String>emptyList());
      fail("a two-level sub file system was collected");
    } catch (IllegalStateException expected) {
    }
    assertTrue(fs.exists("/area/z/old"));
    assertTrue(fs.exists("/z/victim.txt"));
    WormFSFactory.destroy(fs);
  }
}
