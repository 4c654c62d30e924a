/*
 * Loads an XML configuration that declares a service process with an HTTP /streams service, then
 * starts that process. The test pushes two key-value streams to the service, asks it to compact
 * and then to build, and checks both the merged stream in the worm file system and the messages
 * logged by the build. Each step's result is awaited by polling with a bounded number of tries.
 */
package com.dalvaza.io2.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.bee.Queen;
import com.dalvaza.bee.Startable;

import exa.io2.FileByteReader;
import exa.io2.FileByteWriter;
import exa.io2.atom.BWOStream;
import exa.io2.atom.FPIStream;
import exa.io2.atom.KV;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamWarehouseServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Keys are appended in the order given, each with the value v followed by the key. The two calls
   * below pass a,c and b,d, which the compacted stream must interleave into a,b,c,d.
   */
  static String stream(File f, String... keys) throws Exception {
    BWOStream out = new BWOStream(new FileByteWriter(f.getPath()));
    for (String k : keys) out.appendKV(k.getBytes(StandardCharsets.UTF_8), ("v" + k).getBytes(StandardCharsets.UTF_8));
    out.close();
    return f.getPath();
  }

  /** Both push forms store a stream; compact merges them into compact-0, whose keys build reads. */
  @Test
  public void pushCompactBuild() throws Exception {
    int port;
    // Binding port 0 lets the system choose a free port; the socket is closed again so that the
    // service can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    File store = tmp.newFolder("store");
    File conf = tmp.newFile();
    Files.write(conf.toPath(), ("<beegistry><key name='processName'>main</key><key name='hostname'>localhost</key>"
        + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
        + "<key name='streams'><LoggingStreamWarehouse xmlns='jexa:com.dalvaza.io2.atom.example' storageFSUrl='" + store + "'/></key>"
        + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'><BeeHost name='localhost' install='*'>"
        + "<BeeProcess name='main'><BeeServer name='default' protocol='http' port='" + port + "'>"
        + "<BeeService name='/streams' beeKey='streams' type='java_bee' schemaName='com.dalvaza.io2.atom.StreamWarehouseService'/>"
        + "</BeeServer></BeeProcess></BeeHost></Product></DirectoryExtract></key></beegistry>").getBytes(StandardCharsets.UTF_8));
    // The configuration has to be loaded before Queen.getKey, which reads the mainjava entry
    // declared in it.
    Queen.loadConfiguration(conf.toURI().toString(), "", null);
    final List<String> log = new ArrayList<>();
    // The appender is attached before start so that no build message is missed; append may run on
    // other threads, hence the lock on the shared list.
    Logger.getLogger("resource.compiler").addAppender(new AppenderSkeleton() {
      @Override protected void append(LoggingEvent e) { synchronized (log) { log.add(e.getRenderedMessage()); } }
      @Override public void close() {}
      @Override public boolean requiresLayout() { return false; }
    });
    Startable main = (Startable) Queen.getKey("mainjava");
    main.start();
    try {
      StreamPusher pusher = new StreamPusher("http://localhost:" + port + "/streams", StreamWarehouseServiceBeeServiceHelper.class);
      File a = tmp.newFile();
      stream(a, "a", "c");
      // Both push forms are used: this one takes a reader with an explicit length, and the next
      // one takes a file path.
      pusher.push(new FileByteReader(a.getPath()), a.length(), false);
      pusher.push(stream(tmp.newFile(), "b", "d"), false);
      pusher.compact();
      WormFS fs = WormFSFactory.get(new File(store, "worm").toURI(), true);
      // Waits for up to 100 tries of 100 ms, about ten seconds, until compaction leaves a single
      // stream in /streams.
      for (int i = 0; i < 100 && fs.list("/streams").length != 1; i++) Thread.sleep(100);
      List<String> keys = new ArrayList<>();
      for (KV kv : FPIStream.build(fs, "/streams/compact-0").kvs()) keys.add(new String(kv.key, 0, kv.keyLen, StandardCharsets.UTF_8));
      assertEquals(Arrays.asList("a", "b", "c", "d"), keys);
      assertEquals(1, fs.list("/streams").length);

      pusher.build();
      // The loop stops early once the summary line has been logged; the assertion then looks for
      // one per-key line.
      for (int i = 0; i < 100 && !log.contains("build: 4 keys read"); i++) Thread.sleep(100);
      assertTrue(log.toString(), log.contains("build: b = vb"));
    } finally {
      main.stop();
    }
  }
}
