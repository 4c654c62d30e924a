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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client against stubs/RegionStoreServerStub.java, started as a program of its own. */
public class HTTPRegionStoreClientTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  @Test public void valuesEnumerationAndSlots() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
        "stubs/RegionStoreServerStub.java", tmp.getRoot().getPath(), "region", "2", String.valueOf(port))
        .redirectErrorStream(true).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      for (String line = out.readLine(); line != null && !line.startsWith("RegionStoreServerStub"); line = out.readLine()) {}
      HTTPRegionStoreClient c = new HTTPRegionStoreClient(new Url("http://localhost:" + port + "/"), "region");
      assertEquals(2, c.nbBuckets());
      c.put(b("a"), b("1"));
      c.put(b("b"), b("2"));
      assertArrayEquals(b("1"), c.get(b("a")));
      c.flush();
      c.remove(b("b"));
      assertFalse(c.has(b("b")));
      assertTrue(c.has(b("a")));
      List<String> keys = new ArrayList<>();
      HTTPRegionEnumerator e = c.enumerate();
      while (e.hasNext()) {
        KV kv = e.next();
        keys.add(new String(kv.key, 0, kv.keyLen, StandardCharsets.UTF_8) + "=" + new String(kv.value, 0, kv.valueLen, StandardCharsets.UTF_8));
      }
      e.close();
      assertEquals(List.of("a=1", "b=2"), keys); // the flushed keys: b's removal is still in the Ram
      assertEquals(2, c.listSlots().slots.size());
      c.close();
    } finally {
      server.destroy();
      server.waitFor();
    }
  }
}
