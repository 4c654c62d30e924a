package exa.io2;

import java.io.Closeable;
import java.io.IOException;

/** \brief Interface for objects representing a connection.
 *
 * This interface is used to:
 * - Query the state of the connection.
 * - Get and set its timeouts.
 * - Obtain a reader or writer to the the connection's byte stream.
 * - Manage SSL on the connection.
 */
public interface Connection<R extends ByteReader, W extends ByteWriter> extends Selectable, Closeable {
  // Connection management
  String remoteAddress() throws IOException;
  String localAddress() throws IOException;
  boolean isConnected();
  /**
   * In ChannelByteReader and ChannelByteWriter, this returns the object itself.
   */
  Channel getChannel();

  // Timeouts
  int getConnectTimeout();
  int setConnectTimeout(int sec);
  int getReadTimeout();
  int setReadTimeout(int sec);
  int getWriteTimeout();
  int setWriteTimeout(int sec);

  // Network access
  W getWriter(long bufferSize);
  /**
   * The channel implementations return themselves for their own side and create a new peer object
   * for the other side.
   */
  W getWriter();
  R getReader(long bufferSize);
  R getReader();

  // SSL Management
  void enableSSL(boolean client) throws IOException;
  void disableSSL() throws IOException;
  boolean isSSL();
  void sslLoadServerCertificate(String path) throws IOException;
  void sslLoadClientCertificate(String path) throws IOException;
  void sslRequireCertificate(boolean value);
  void sslSetVerifyCertificatePath(String path) throws IOException;
}
