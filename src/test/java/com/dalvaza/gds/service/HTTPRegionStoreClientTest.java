/*
 * Tests HTTPRegionStoreClient against a region server stub launched as a separate JVM on a free
 * port, serving a region of 2 buckets under the temporary folder. The client puts, gets, removes
 * and flushes over HTTP. It then reads back through a plain enumeration, a slot listing and a lazy
 * enumeration that opens a leaf session on the server. A removal made after the last flush is seen
 * by has but not by the plain enumeration of flushed keys.
 */
package com.dalvaza.gds.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvaza.net.url.Url;

import exa.io2.atom.KV;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client against stubs/RegionStoreServerStub.java, started as a program of its own. */
public class HTTPRegionStoreClientTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Process server;
  HTTPRegionStoreClient c;

  static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  static String s(byte[] b, int n) { return new String(b, 0, n, StandardCharsets.UTF_8); }

  @Before public void start() throws Exception {
    int port;
    // Binds port 0 to get a free port and releases it at once so the stub can bind it.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // Launches with this JVM's java, classpath and native library path; the stub source file is
    // run directly, with the root, the region name, 2 buckets and the port as arguments.
    server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
        "stubs/RegionStoreServerStub.java", tmp.getRoot().getPath(), "region", "2", String.valueOf(port))
        .redirectErrorStream(true).start();
    // Stderr is merged into stdout, and reading stops at the first line starting with
    // RegionStoreServerStub, or at end of output if the stub exits.
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    for (String line = out.readLine(); line != null && !line.startsWith("RegionStoreServerStub"); line = out.readLine()) {}
    c = new HTTPRegionStoreClient(new Url("http://localhost:" + port + "/"), "region");
  }

  @After public void stop() throws Exception {
    // The client is closed before the stub, and waitFor blocks until the stub process has exited.
    c.close();
    server.destroy();
    server.waitFor();
  }

  @Test public void valuesEnumerationAndSlots() throws Exception {
    // The stub was started with 2 buckets.
    assertEquals(2, c.nbBuckets());
    c.put(b("a"), b("1"));
    c.put(b("b"), b("2"));
    assertArrayEquals(b("1"), c.get(b("a")));
    // a and b are flushed, and b's removal comes after the flush.
    c.flush();
    c.remove(b("b"));
    // has sees the unflushed removal, while the enumeration below still yields b.
    assertFalse(c.has(b("b")));
    assertTrue(c.has(b("a")));
    List<String> keys = new ArrayList<>();
    HTTPRegionEnumerator e = c.enumerate();
    while (e.hasNext()) {
      KV kv = e.next();
      keys.add(s(kv.key, kv.keyLen) + "=" + s(kv.value, kv.valueLen));
    }
    e.close();
    assertEquals(List.of("a=1", "b=2"), keys); // the flushed keys: b's removal is still in the Ram
    // One flush over 2 buckets makes 2 slots.
    assertEquals(2, c.listSlots().slots.size());
  }

  /** A leaf session over two flushed slots per bucket: the newer slot's removals and values win. */
  @Test public void lazyEnumerationOverALeafSession() throws Exception {
    // The six keys go into one slot per bucket. Then b is removed and c rewritten, and the second
    // flush adds another slot per bucket.
    for (String k : new String[] {"a", "b", "c", "d", "e", "f"}) c.put(b(k), b(k + "1"));
    c.flush();
    c.remove(b("b"));
    c.put(b("c"), b("c2"));
    c.flush();
    LazyHTTPRegionEnumerator e = new LazyHTTPRegionEnumerator(c);
    // Creating the enumerator opens one session on the server.
    assertEquals(1, c.listSessions().size());
    List<String> keys = new ArrayList<>();
    for (KV kv : e.kvs()) keys.add(s(kv.key, kv.keyLen) + "=" + s(kv.value, kv.valueLen));
    // b is masked by the newer removal and c takes its newer value.
    assertEquals(List.of("a=a1", "c=c2", "d=d1", "e=e1", "f=f1"), keys);
    assertEquals(0, c.listSessions().size()); // closed at the end of the enumeration
  }
}
