/*
 * Tests SimpleWormPES, a log of entries with a head and an optional body, stored through WormFS in
 * a temporary folder. Entries are added, committed, read back by key range and fed to processors.
 * A Recorder processor collects each entry as "head:body" text and releases a semaphore at the end
 * of each processing run, so a test can wait for the run before checking. Bookmarks, statistics,
 * reopening and a deleted data file are checked.
 */
package com.dalvaza.pes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.pes.v10.WormPESProcessorStats;

import exa.io2.ByteBuffer;
import exa.io2.ByteReader;
import exa.io2.DynamicBuffer;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleWormPESTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Copies the UTF-8 bytes of s into a new DynamicBuffer.
   */
  static DynamicBuffer buffer(String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    DynamicBuffer d = new DynamicBuffer();
    ByteReader.fromArray(b).readBytes(d, b.length);
    return d;
  }

  /**
   * Joins head and body text with a colon; the body is drained in 64-byte chunks until readBytes
   * returns 0 or less, so an entry without body gives "b:".
   */
  static String text(ByteBuffer head, ByteReader body) throws IOException {
    byte[] h = new byte[(int) head.length()];
    head.getReader().readBytes(h);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] chunk = new byte[64];
    for (int n; (n = body.readBytes(chunk)) > 0;) b.write(chunk, 0, n);
    return new String(h, StandardCharsets.UTF_8) + ":" + b.toString("UTF-8");
  }

  /** Keeps what it processes; each end of a processing run releases a permit. */
  static class Recorder extends PESProcessor.Processor {
    /**
     * Filled during processing and read by the test after await; the synchronized list and the
     * volatile key keep those writes visible across threads.
     */
    final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    final Semaphore done = new Semaphore(0);
    volatile long lastKey;

    Recorder(String id) { super(id); }
    public void beforeProcess() {}
    public void processEntry(long key, ByteBuffer head, ByteReader body) {
      try {
        seen.add(text(head, body));
        lastKey = key;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    public void afterProcess(long lastProcessedKey, long entries, long bytes) { done.release(); }
    public void onClose() {}

    /**
     * Fails if no processing run ends within 20 seconds.
     */
    void await() throws InterruptedException { assertTrue(done.tryAcquire(20, TimeUnit.SECONDS)); }
  }

  /** Entries added, committed, read back by range and processed; a bookmark and the statistics survive a reopen. */
  @Test
  public void addCommitReadProcessAndReopen() throws Exception {
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI(), false);
    SimpleWormPES pes = new SimpleWormPES(fs, "/log");
    Recorder p = new Recorder("p");
    // A fresh log reports NO_COMMIT_DONE on open.
    assertEquals(SimpleWormPES.NO_COMMIT_DONE, pes.open(0, 0, Collections.<PESProcessor.Processor>singletonList(p)));
    long a = pes.addEntry(buffer("a"), buffer("body-a").getReader());
    long b = pes.addEntry(buffer("b"));
    // commit(true) returns the key of the last committed entry, here b.
    assertEquals(b, pes.commit(true));
    List<String> read = new ArrayList<String>();
    // getEntries(a) runs from a to the end, while getEntries(b, b) includes both bounds and gives
    // just b.
    for (PES.Entry e : pes.getEntries(a)) read.add(text(e.head, e.body));
    assertEquals("[a:body-a, b:]", read.toString());
    read.clear();
    for (PES.Entry e : pes.getEntries(b, b)) read.add(text(e.head, e.body));
    assertEquals("[b:]", read.toString());

    pes.process();
    p.await();
    assertEquals("[a:body-a, b:]", p.seen.toString());
    assertEquals(b, p.lastKey);
    // Bookmarks p at b with 2 entries and 8 bytes: "a" plus "body-a" is 7 bytes and "b" is 1.
    // After c is committed, the statistics count only what follows: 1 entry, "c" plus "body-c", 7
    // bytes.
    pes.bookmark("p", b, 2, 8);
    long c = pes.addEntry(buffer("c"), buffer("body-c").getReader());
    assertEquals(c, pes.commit(true));
    WormPESProcessorStats stats = pes.getStats().getWormPESProcessorStatsByProcessorId("p");
    assertEquals(1, stats.totalEntries);
    assertEquals(1, stats.totalEntriesOnFS);
    assertEquals(7, stats.sizeOnFSInBytes);
    pes.close();

    // loadStats reads the statistics back from the filesystem after close, with the same 7 bytes.
    assertEquals(7, SimpleWormPES.loadStats(fs, "/log").getWormPESProcessorStatsByProcessorId("p").sizeInBytes);
    SimpleWormPES again = new SimpleWormPES(fs, "/log");
    Recorder q = new Recorder("p");
    // The new processor starts after b, so reopening and processing deliver only c; open returns
    // c, the last committed key.
    q.bookmark(b);
    assertEquals(c, again.open(0, 0, Collections.<PESProcessor.Processor>singletonList(q)));
    assertEquals(1, again.getStats().getWormPESProcessorStatsByProcessorId("p").totalEntries);
    again.process();
    q.await();
    assertEquals("[c:body-c]", q.seen.toString());
    again.close();
  }

  /** A log file that cannot be opened fails the read, instead of ending it as if no entry followed. */
  @Test
  public void aMissingLogFileFailsTheRead() throws Exception {
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI(), false);
    SimpleWormPES pes = new SimpleWormPES(fs, "/log");
    pes.open(0, 0, Collections.<PESProcessor.Processor>emptyList());
    long a = pes.addEntry(buffer("a"));
    pes.commit(true);
    long b = pes.addEntry(buffer("b"));
    pes.commit(true);
    // Deletes the data file the test expects to hold b: reading from a to b must yield a and then
    // throw a RuntimeException caused by an IOException, rather than ending as if b did not exist.
    assertTrue(new java.io.File(tmp.getRoot(), "log/data.1").delete());
    List<Long> read = new ArrayList<Long>();
    try {
      for (PES.Entry e : pes.getEntries(a, b)) read.add(e.key);
      fail(read.toString());
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof IOException);
      assertEquals(Collections.singletonList(a), read);
    }
    pes.close();
  }
}
