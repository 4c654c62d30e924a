/*
 * Runs two command-line tools in the test's process: WormFSTools with a list of commands separated
 * by ";", and AggregatedFilesExtractor over a data directory of aggregated slots. Results are
 * checked through the output captured from System.out and through the files the tools leave
 * behind.
 */
package exa.io2.fs;

import static exa.io2.fs.WormFSTest.read;
import static exa.io2.fs.WormFSTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WormFSToolsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** One command line: cp and rm write through the opened file system, ls shows the result. */
  @Test
  public void commandLineCopiesRemovesAndLists() throws Exception {
    String uri = tmp.getRoot().toURI().toString();
    WormFS fs = new LocalWormFS(tmp.getRoot().toURI(), false);
    fs.commitFiles(new WormFSWriter[] { write(fs, "/a", "text") });
    // System.out is replaced so the output of ls can be captured, and it is restored in finally so
    // that a failure cannot leave later output going into the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      // The commands run in order, and ls runs after cd d, so it lists /d/b relative to d as "/b".
      WormFSTools.main(new String[] { "open", uri, ";", "cp", "/a", "/d/b", ";", "rm", "/a", ";", "cd", "d", ";", "ls" });
    } finally {
      System.setOut(out);
    }
    assertEquals("/b\n", captured.toString());
    assertEquals("text", read(fs, "/d/b"));
    assertFalse(fs.exists("/a"));
    fs.close();
  }

  /** The extractor writes the files of a slot's generations into a TARGET that holds nothing yet. */
  @Test
  public void extractorFillsAFreshTarget() throws Exception {
    File slot = tmp.newFolder("data", "build", "index-unit", "u1", "slots");
    AggregatedWormFS fs = new AggregatedWormFS(new LocalWormFS(slot.toURI(), false), true);
    fs.commitFilesTo("g1", new WormFSWriter[] { write(fs, "/s1_0", "zero") });
    fs.commitGeneration("g1");
    fs.close();
    // The target is not created beforehand.
    File target = new File(tmp.getRoot(), "target");
    AggregatedFilesExtractor.main(new String[] { new File(tmp.getRoot(), "data").getPath(), target.getPath() });
    assertEquals("zero", Files.readString(new File(target, "build/index-unit/u1/slots/s1_0").toPath()));
  }
}
