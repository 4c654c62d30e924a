/*
 * Runs a ShareFLIS servlet in an embedded Jetty server and drives it over HTTP. ShareClient
 * publishes files through upload sessions and replicates the remote share into a local
 * DataShareStorage with sync. Raw requests then check that an unknown session is refused and that
 * an XML ls is answered. Each publish is a whole session (start, one file, commit), so the second
 * publish gives a remote version holding only its own file.
 */
package com.dalvaza.ds.share2.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.ds.share2.ByteReaderFileHandle;
import com.dalvaza.ds.share2.DataShareStorage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShareClientTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Starts a session, streams one file into it and commits. The try-with-resources closes the
   * upload stream before commit, so the file is complete when the version is published.
   */
  static void publish(ShareClient client, String share, String path, String text) throws Exception {
    long session = client.startSession(share);
    try (OutputStream out = client.newFile(session, path)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(client.commit(session));
  }

  /**
   * Closes the handle in finally so the read doesn't keep a version of the replica pinned.
   */
  static String read(DataShareStorage s, String path) throws Exception {
    ByteReaderFileHandle h = s.openFileReader(path);
    try {
      return new String(h.byteReader.stream().readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      s.close(h);
    }
  }

  /** sync copies the remote share's active generation into a local share, again when it changes, not when it does not;
   *  an upload into an unknown session is refused; an XML ls whose Content-Type names its charset is answered. */
  @Test
  public void syncReplicatesARemoteShare() throws Exception {
    ShareFLIS flis = new ShareFLIS();
    // The master share lives in its own temporary folder, set before start.
    flis.rootUrl = tmp.newFolder("master").getAbsolutePath();
    flis.start();
    // Port 0 lets Jetty pick a free port, read back below from the first connector.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(flis), "/share/*");
    server.setHandler(context);
    server.start();
    try {
      String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/share";
      ShareClient client = new ShareClient(url);
      // The replica has its own name and root; sync copies the origin share into whatever storage
      // it is given.
      DataShareStorage local = DataShareStorage.getShare("replica", tmp.newFolder("replica").getAbsolutePath());
      publish(client, "origin", "d/a.txt", "one");
      client.sync("origin", local);
      // masterVersion records which remote version the replica copied: 1 after the first publish.
      assertEquals(1, local.masterVersion());
      assertEquals("one", read(local, "d/a.txt"));

      publish(client, "origin", "b.txt", "two");
      client.sync("origin", local);
      // A second sync with no new remote version must leave the replica at version 2 rather than
      // making a version 3.
      client.sync("origin", local);
      assertEquals(2, local.masterVersion());
      assertEquals(2, local.getVersion());
      // Only /b.txt, because remote version 2 holds only that file and the replica mirrors it.
      assertEquals(Arrays.asList("/b.txt"), local.list());
      assertEquals("two", read(local, "b.txt"));

      // A raw upload into session 5, which was never started, must fail with HTTP 500 and name the
      // session in the error body.
      HttpURLConnection c = (HttpURLConnection) new URL(url + "/newFile?sessionId=5&path=x").openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.getOutputStream().write('x');
      assertEquals(500, c.getResponseCode());
      assertTrue(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Inexistant session : 5"));

      // An ls sent as XML with a charset parameter in its Content-Type must still be parsed and
      // answered with the listing.
      c = (HttpURLConnection) new URL(url + "/ls").openConnection();
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.getOutputStream().write("<Ls xmlns='exa:com.dalvaza.ds.share2.command'><share>origin</share></Ls>".getBytes(StandardCharsets.UTF_8));
      assertEquals(200, c.getResponseCode());
      assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("/b.txt"));
    } finally {
      // Stops the server even when an assertion fails, so the server doesn't outlive the test.
      server.stop();
    }
  }
}
