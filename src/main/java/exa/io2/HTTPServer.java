package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * HTTP server class
 */
public class HTTPServer extends GNINativeObject
implements Server<ServerHTTPConnection> {

  static {
    // Loaded in the static initializer so the native methods are bound before any constructor
    // runs.
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  /**
   * -2 leaves the native default timeout and -1 blocks forever; every constructor overwrites this
   * value.
   */
  private int defaultTimeout = -2;
  private long defaultBufferSize;

  /**
   * Create a HTTP server with a binding interface
   * @param address the IP address/hostname and the port in one String that you want to bind to for this server
   * @param backLog the maximal size of the list of pending connections to the server
   * @param ssl whether the server uses SSL
   * @param defaultTimeout timeout value in seconds for accepted connections. -1 for always block, -2 for leave default
   * @param defaultBufferSize read/write buffer size for connection objects (-1 for leaving default)
   * @throws IOException
   */
  public HTTPServer(String address, int backLog, boolean ssl, int defaultTimeout, long defaultBufferSize)
      throws IOException {
    // Timeout and buffer size stay on the Java side and are only applied in accept(); native init
    // receives just the address, backlog and ssl flag.
    this.defaultTimeout = defaultTimeout;
    this.defaultBufferSize = defaultBufferSize;
    init(address, backLog, ssl);
  }

  public HTTPServer(String address, int backLog, int defaultTimeout, long defaultBufferSize)
      throws IOException {
    this(address, backLog, false, defaultTimeout, defaultBufferSize);
  }

  /**
   * The short overloads use a backlog of 1000 and a timeout of -2.
   */
  public HTTPServer(String address, boolean ssl, long defaultBufferSize) throws IOException {
    this(address, 1000, ssl, -2, defaultBufferSize);
  }

  public HTTPServer(String address, long defaultBufferSize) throws IOException {
    this(address, 1000, false, -2, defaultBufferSize);
  }

  public HTTPServer(String address, boolean ssl) throws IOException {
    // A buffer size of -1L leaves the native default.
    this(address, 1000, ssl, -2, -1L);
  }

  public HTTPServer(String address) throws IOException {
    this(address, 1000, false, -2, -1L);
  }

  private native void init(String address, int backLog, boolean ssl) throws IOException;

  @Override
  public final native ServerHTTPConnection accept(int timeout, long bufferSize)
  throws SocketTimeoutException;

  /**
   * Waiting function for incoming HTTP connections (with default timeout and buffer size).<br>
   * When a HTTP connection occurs, this connection is accepted and given an HTTPConnection.<br>
   *
   * @return the accepted HTTP connection from a browser
   */
  @Override
  public final ServerHTTPConnection accept()
  throws SocketTimeoutException {
    // Uses the timeout and buffer size fixed at construction.
    return accept(defaultTimeout, defaultBufferSize);
  }

  /**
   * Get the port that this server is listening from.
   * @return the port number
   */
  @Override
  public final native int port();

  /**
   * Get the IP address (at a string format, e.g. "127.0.0.1") of the interface that this server is bind.
   * @return the IP address string
   */
  @Override
  public final native String address();

  @Override
  public void close() {
    // Releases the native server object.
    nativeFinalize();
  }
}
