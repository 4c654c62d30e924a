package exa.io2;

import java.io.IOException;

public class ChannelByteReader extends ByteReader implements Channel {
  /**
   * Holds the writer this reader was built from, which keeps that writer reachable for as long as
   * the reader is.
   */
  private Object master;
  /**
   * When cleared by setNoDestroy, finalize skips the parent finalizer.
   */
  private boolean destroy = true;

  /**
   * \brief Create a @ref ChannelByteReader instance.
   */
  public ChannelByteReader() { this(-1); }

  /**
   * \brief Create a @ref ChannelByteReader instance.
   * @param bufferSize Internal buffer size (in bytes).
   */
  public ChannelByteReader(long bufferSize) { this.init(bufferSize); }

  /**
   * \brief Create a @ref ChannelByteReader instance.
   * @param writer Source of the data for this reader.
   */
  public ChannelByteReader(ChannelByteWriter writer) { this(writer, -1); }

  /**
   * \brief Create a @ref ChannelByteReader instance.
   * @param writer Source of the data for this reader.
   * @param bufferSize Internal buffer size (in bytes).
   */
  public ChannelByteReader(ChannelByteWriter writer, long bufferSize) {
    // The master is stored before the native init so the writer is already referenced when native
    // setup runs.
    this.master = writer;
    this.initFromWriter(writer, bufferSize);
  }

  private native void init(long len);
  private native void initFromWriter(ChannelByteWriter writer, long len);

  /**
   * \brief Returns a reference onto the corresponding @ref Channel.
   */
  @Override
  public final Channel getChannel() { return this; }
  @Override
  public final native int getConnectTimeout();
  @Override
  public final native int setConnectTimeout(int sec);
  @Override
  public final native int getReadTimeout();
  @Override
  public final native int setReadTimeout(int sec);
  @Override
  public final native int getWriteTimeout();
  @Override
  public final native int setWriteTimeout(int sec);
  @Override
  public final native void connect(String url) throws IOException;
  @Override
  public final native String remoteAddress() throws IOException;
  @Override
  public final native String localAddress() throws IOException;
  @Override
  public final native boolean isConnected();
  @Override
  public final native void enableSSL(boolean client) throws IOException;
  @Override
  public final native void disableSSL() throws IOException;
  @Override
  public final native boolean isSSL();
  @Override
  public final native void sslLoadServerCertificate(String path) throws IOException;
  @Override
  public final native void sslLoadClientCertificate(String path) throws IOException;
  @Override
  public final native void sslRequireCertificate(boolean value);
  @Override
  public final native void sslSetVerifyCertificatePath(String path) throws IOException;
  @Override
  public final native void setRateLimit(long value);
  /**
   * \brief Get an associated writer.
   * \warning This implementation need a reader already exists.
   * @param bufferSize Buffer size in bytes.
   */
  @Override
  public final ChannelByteWriter getWriter(long bufferSize) { return new ChannelByteWriter(this, bufferSize); }
  /**
   * \brief Get an associated writer.
   * \warning This implementation need a reader already exists.
   */
  @Override
  public final ChannelByteWriter getWriter() { return this.getWriter(-1); }
  /**
   * The reader side is this object, so bufferSize is ignored and the same instance is always
   * returned.
   */
  @Override
  public final ChannelByteReader getReader(long bufferSize) { return this; }
  @Override
  public final ChannelByteReader getReader() { return this; }
  @Override
  public final void setNoDestroy() { this.destroy = false; }

  public static final native void sslLoadDefaultServerCertificate(String path) throws IOException;
  public static final native void sslLoadDefaultClientCertificate(String path) throws IOException;

  /**
   * Parent finalization runs only while destroy is true. After setNoDestroy it never runs from
   * here.
   */
  @Override
  public void finalize() throws Throwable { if (this.destroy) super.finalize(); }
}
