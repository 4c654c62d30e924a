package exa.io2;

import java.io.IOException;

public class ChannelByteWriter extends ByteWriter implements Channel {
  /**
   * Holds the reader this writer was built from, which keeps that reader reachable for as long as
   * the writer is.
   */
  private Object master;
  /**
   * When cleared by setNoDestroy, finalize skips the parent finalizer.
   */
  private boolean destroy = true;

  /**
   * \brief Create a @ref ChannelByteWriter instance.
   */
  public ChannelByteWriter() { this(-1); }

  /**
   * \brief Create a @ref ChannelByteWriter instance.
   * @param bufferSize Internal buffer size (in bytes).
   */
  public ChannelByteWriter(long bufferSize) { this.init(bufferSize); }

  /**
   * \brief Create a @ref ChannelByteWriter instance.
   * @param reader Source of the data for this writer.
   */
  public ChannelByteWriter(ChannelByteReader reader) { this(reader, -1); }

  /**
   * \brief Create a @ref ChannelByteWriter instance.
   * @param reader Source of the data for this writer.
   * @param bufferSize Internal buffer size (in bytes).
   */
  public ChannelByteWriter(ChannelByteReader reader, long bufferSize) {
    // The master is stored before the native init so the reader is already referenced when native
    // setup runs.
    this.master = reader;
    this.initFromReader(reader, bufferSize);
  }

  private native void init(long len);
  private native void initFromReader(ChannelByteReader reader, long len);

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
   * \brief Get an associated reader.
   * \warning This implementation need a writer already exists.
   * @param bufferSize Buffer size in bytes.
   */
  @Override
  public final ChannelByteReader getReader(long bufferSize) { return new ChannelByteReader(this, bufferSize); }
  /**
   * \brief Get an associated reader.
   * \warning This implementation need a writer already exists.
   */
  @Override
  public final ChannelByteReader getReader() { return this.getReader(-1); }
  /**
   * The writer side is this object, so bufferSize is ignored and the same instance is always
   * returned.
   */
  @Override
  public final ChannelByteWriter getWriter(long bufferSize) { return this; }
  @Override
  public final ChannelByteWriter getWriter() { return this; }
  @Override
  public final void setNoDestroy() { this.destroy = false; }

  public static final native void sslLoadDefaultServerCertificate(String path) throws IOException;
  public static final native void sslLoadDefaultClientCertificate(String path) throws IOException;

  /**
   * Parent finalization runs only while destroy is true. After setNoDestroy it never runs from
   * here.
   */
  @Override
  protected void finalize() throws Throwable { if (this.destroy) super.finalize(); }
}
