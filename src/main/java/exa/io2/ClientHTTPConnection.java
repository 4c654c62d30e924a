/*
 * Defines an HTTP client connection. Every constructor ends in a native init that takes a
 * "host:port" connect string, a host name, a retry count and a body-memory limit. Each request
 * helper calls sendHeaders with the method, path and headers, then the inherited sendBody: with
 * false for HEAD, GET and OPTIONS, or with the body for POST. fetchHeaders then fills an
 * HTTPHeaders object from native code and returns the native result. Overloads without a path use
 * "/", and overloads without headers pass null.
 */
package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.net.url.Url;

import java.io.IOException;

public class ClientHTTPConnection extends HTTPConnection {
  static {
    // Loads the native library that GNI names for "exa.io2" before init or any other native method
    // can run.
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  public ClientHTTPConnection(Url url) throws IOException {
    // Uses the default retries of -2 and maxBodyMemory of -1, the same defaults as every short
    // constructor here.
    this(url, -2, -1);
  }

  public ClientHTTPConnection(Url url, int retries, long maxBodyMemory) throws IOException {
    // Builds the connect string from the Url. For example, host "example.org" with port 8080 gives
    // "example.org:8080", and "example.org" is passed as the host.
    this(url.getHost() + ':' + url.getPort(), url.getHost(), retries, maxBodyMemory);
  }

  public ClientHTTPConnection(String url, String host, int retries, long maxBodyMemory) throws IOException {
    this.init(url, host, retries, maxBodyMemory);
  }
  public ClientHTTPConnection(String url, String host) throws IOException {
    this(url, host, -2, -1);
  }

  /**
   * Treats the argument as a bare host and appends port 80. For example, "example.org" becomes
   * "example.org:80", and "example.org" is also the host.
   */
  public ClientHTTPConnection(String url, int retries, long maxBodyMemory) throws IOException {
    this(url + ":80", url, retries, maxBodyMemory);
  }
  public ClientHTTPConnection(String url) throws IOException {
    this(url, -2, -1);
  }

  private native void init(String url, String host, int retries, long maxBodyMemory) throws IOException;
  private final native void send(String method, String path, HTTPHeaders hds) throws IOException;

  /**
   * Public entry point for the native send. The request helpers below call it before sendBody.
   */
  public final void sendHeaders(String method, String path, HTTPHeaders hds) throws IOException {
    this.send(method, path, hds);
  }

  private final native int fetch(HTTPHeaders hds) throws IOException;

  /**
   * Passes hds to the native fetch, which fills it from the response, and returns fetch's int
   * result unchanged.
   */
  public final int fetchHeaders(HTTPHeaders hds) throws IOException {
    return this.fetch(hds);
  }

  /**
   * HEAD sends no body, so sendBody(false) follows the headers.
   */
  public final void head(String path, HTTPHeaders hds) throws IOException {
    this.sendHeaders("HEAD", path, hds);
    this.sendBody(false);
  }

  public final void head(HTTPHeaders hds) throws IOException {
    this.head("/", hds);
  }

  public final void head(String path) throws IOException {
    this.head(path, null);
  }

  public final void head() throws IOException {
    this.head("/", null);
  }

  /**
   * GET sends its headers, then sendBody(false).
   */
  public final void get(String path, HTTPHeaders hds) throws IOException {
    this.sendHeaders("GET", path, hds);
    this.sendBody(false);
  }

  public final void get(HTTPHeaders hds) throws IOException {
    this.get("/", hds);
  }

  public final void get(String path) throws IOException {
    this.get(path, null);
  }

  public final void get() throws IOException {
    this.get("/", null);
  }

  /**
   * OPTIONS sends its headers, then sendBody(false).
   */
  public final void options(String path, HTTPHeaders hds) throws IOException {
    this.sendHeaders("OPTIONS", path, hds);
    this.sendBody(false);
  }

  public final void options(HTTPHeaders hds) throws IOException {
    this.options("/", hds);
  }

  public final void options(String path) throws IOException {
    this.options(path, null);
  }

  public final void options() throws IOException {
    this.options("/", null);
  }

  /**
   * POST with a String body, passed to the String overload of sendBody.
   */
  public final void post(String path, HTTPHeaders hds, String body) throws IOException {
    this.sendHeaders("POST", path, hds);
    this.sendBody(body);
  }

  public final void post(HTTPHeaders hds, String body) throws IOException {
    this.post("/", hds, body);
  }

  public final void post(String path, String body) throws IOException {
    this.post(path,null, body);
  }

  public final void post(String body) throws IOException {
    this.post("/", null, body);
  }

  /**
   * POST with a raw byte body, passed to the byte[] overload of sendBody.
   */
  public final void post(String path, HTTPHeaders hds, byte[] body) throws IOException {
    this.sendHeaders("POST", path, hds);
    this.sendBody(body);
  }

  public final void post(HTTPHeaders hds, byte[] body) throws IOException {
    this.post("/", hds, body);
  }

  public final void post(String path, byte[] body) throws IOException {
    this.post(path,null, body);
  }

  public final void post(byte[] body) throws IOException {
    this.post("/", null, body);
  }
}
