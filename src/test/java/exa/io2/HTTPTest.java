/*
 * Runs a local HTTP server with an echo handler for each test and drives it with
 * ClientHTTPConnection, then checks time-outs, refused connections, raw TCP channels and select
 * wake-ups fired from another thread. On a kept-alive connection the client keeps a fixed order:
 * send the request, fetchHeaders, read the body from getReader, then reset before the next
 * request.
 */
package exa.io2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPTest {
  private SimpleHTTPServer server;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port, and server.port() reports the one it bound.
    server = new SimpleHTTPServer("127.0.0.1", 0);
    // Answers with the query variables and the body of the request, and a header of its own.
    server.addHandler("/echo", conn -> {
      StringBuilder answer = new StringBuilder();
      // Query variables come first, decoded, so "x%20y" echoes as "x y". The request body follows
      // them.
      for (HTTPVariable v : conn.getAllVariables()) answer.append(v.key).append('=').append(v.strVal).append(';');
      answer.append(read(conn.getReader()));
      HTTPHeaders out = new HTTPHeaders();
      out.append("X-Echo", "yes");
      out.contentType = "text/plain";
      conn.sendHeaders(200, out);
      conn.sendBody(answer.toString());
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static String read(ByteReader r) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[7];
    // The 7-byte buffer makes the body arrive through many partial reads.
    for (int n; (n = r.readBytes(b)) > 0;) out.write(b, 0, n);
    return out.toString("UTF-8");
  }

  @Test
  public void getAndPostOnOneKeptAliveConnection() throws IOException {
    try (ClientHTTPConnection c = new ClientHTTPConnection("127.0.0.1:" + server.port(), "localhost")) {
      c.get("/echo?a=1&b=x%20y");
      HTTPHeaders h = new HTTPHeaders();
      assertEquals(200, c.fetchHeaders(h));
      assertEquals("yes", h.header("X-Echo"));
      assertEquals("text/plain", h.mime);
      assertEquals("a=1;b=x y;", read(c.getReader()));
      c.reset();

      // A body larger than what is held in memory goes chunked.
      StringBuilder big = new StringBuilder();
      while (big.length() < 200000) big.append("0123456789");
      // The short body and the 200000-character body go over the same connection in turn.
      for (String body : new String[] {"hello", big.toString()}) {
        c.post("/echo", body);
        h = new HTTPHeaders();
        assertEquals(200, c.fetchHeaders(h));
        assertEquals(body, read(c.getReader()));
        c.reset();
      }
      c.get("/nothing");
      // A path with no handler answers 404.
      assertEquals(404, c.fetchHeaders(new HTTPHeaders()));
      c.reset();
    }
  }

  @Test
  public void silentServerTimesOutAndClosedPortIsRefused() throws IOException {
    // The listener accepts the connection but never writes, so the limits given to the client make
    // fetchHeaders end with SocketTimeoutException.
    try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      ClientHTTPConnection c = new ClientHTTPConnection("127.0.0.1:" + silent.getLocalPort(), "localhost", 300, -1);
      try (Socket accepted = silent.accept()) {
        c.get("/");
        c.fetchHeaders(new HTTPHeaders());
        fail("no answer, no time-out");
      } catch (SocketTimeoutException e) {
        c.close();
      }
    }
    int port;
    // Binding a port and closing it again leaves a port with nothing listening, so the connect
    // attempt is refused.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    try {
      new ClientHTTPConnection("127.0.0.1:" + port, "localhost");
      fail("connected to a closed port");
    } catch (ConnectException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("refused"));
    }
  }

  @Test
  public void tcpChannelsCarryBytesBothWays() throws IOException {
    TCPServer tcp = new TCPServer("127.0.0.1:0");
    ChannelByteReader client = new ChannelByteReader();
    client.setReadTimeout(5000);
    client.connect("127.0.0.1:" + tcp.port());
    Channel accepted = tcp.accept(2000, -1);
    ChannelByteWriter w = client.getWriter();
    w.writeLEInt(42);
    // The int reaches the accepted side only after flush.
    w.flush();
    assertEquals(42, accepted.getReader().readLEInt());
    ChannelByteWriter back = accepted.getWriter();
    back.writeBELong(7L);
    back.flush();
    assertEquals(7L, client.readBELong());
    client.close();
    accepted.getReader().close();
    tcp.close();
  }

  @Test
  public void eventFiredFromAnotherThreadWakesSelect() throws Exception {
    SelectEvent quiet = new SelectEvent(), fired = new SelectEvent();
    int[] status = new int[2];
    // Neither event has fired, so select returns 0 once the 50 wait runs out.
    assertEquals(0, Selector.select(new Selectable[] {quiet, fired}, status, 50));
    new Thread(() -> {
      try { Thread.sleep(100); } catch (InterruptedException e) { }
      fired.fire();
    }).start();
    long start = System.currentTimeMillis();
    // The other thread fires one event about 100 ms in, and select returns 1 long before the 10000
    // wait. The status array then marks which entry fired.
    assertEquals(1, Selector.select(new Selectable[] {quiet, fired}, status, 10000));
    assertTrue(System.currentTimeMillis() - start < 5000);
    assertEquals(0, status[0]);
    assertEquals(1, status[1]);
    fired.cancel();
    // After cancel, a zero wait only polls and finds nothing fired.
    assertEquals(0, Selector.select(new Selectable[] {quiet, fired}, status, 0));
  }
}
