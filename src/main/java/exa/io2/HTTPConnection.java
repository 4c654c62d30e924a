/*
 * Provides the base for an HTTP connection backed by a native object. It hands out one reader and
 * one writer at a time, plus a cached Channel for timeouts, addresses and connection state. A body
 * is written through getWriter, flushed, and then completed with the native finalizeWrite. reset
 * and close release the native reader and writer and drop them, so later getReader/getWriter calls
 * build fresh ones. Limits and TLS setup go directly to native code.
 */
package exa.io2;

import com.dalvaza.gni.GNINativeObject;

import java.io.IOException;

public abstract class HTTPConnection extends GNINativeObject implements Connection<ByteReader, ByteWriter> {
    public final native void setLimits(int headerLimit, int bodyLimit);
    /**
     * The value is kept in keepAliveTimeout on the Java side and also passed to native code.
     */
    public final void setKeepAliveTimeout(int timeout) {
        keepAliveTimeout = timeout;
        setKANative(timeout);
    }
    
    public final int getConnectTimeout() {
        return 0;
    }

    public final int setConnectTimeout(int timeout) {
        return 0;
    }

    public final int getReadTimeout() {
        return getChannel().getReadTimeout();
    }

    public final int setReadTimeout(int timeout) {
        return getChannel().setReadTimeout(timeout);
    }

    public final int getWriteTimeout() {
        return getChannel().getWriteTimeout();
    }

    public final int setWriteTimeout(int timeout) {
        return getChannel().setWriteTimeout(timeout);
    }

    public final boolean isConnected() {
        return getChannel().isConnected();
    }

    public final String localAddress() throws IOException {
        return getChannel().localAddress();
    }

    public final String remoteAddress() throws IOException {
        return getChannel().remoteAddress();
    }

    /**
     * Encoding.UTF8 supports writing, so charWriter does not throw here. The writer is flushed
     * before finalizeWrite so that buffered bytes are handed on before the body is completed.
     */
    public final void sendBody(String body) throws IOException {
        ByteWriter writer = getWriter();
        CharWriter charWriter = Encoding.UTF8.charWriter(writer);
        charWriter.writeString(body);
        writer.flush();
        finalizeWrite();
    }
    public final void sendBody(byte[] data) throws IOException {
        ByteWriter writer = getWriter();
        writer.writeBytes(data);
        writer.flush();
        finalizeWrite();
    }
    /**
     * If no writer has been created yet, or if flush is false, nothing is flushed and only
     * finalizeWrite runs.
     */
    public final void sendBody(boolean flush) throws IOException {
        if (_writer != null && flush)
            _writer.flush();
        finalizeWrite();
    }
    public final void sendBody() throws IOException {
        sendBody(true);
    }
    public final void flushBody() throws IOException {
        finalizeWrite();
    }
    /**
     * Each side is finalized and then nulled, so the next getReader or getWriter creates a new
     * object instead of returning a finalized one.
     */
    private final void clearReaderWriter() {
        if(_reader != null) {
            _reader.nativeFinalize();
            _reader = null;
        }
        if(_writer != null) {
            _writer.nativeFinalize();
            _writer = null;
        }
    }

    private final native void finalizeWrite() throws IOException;
    /**
     * The reader and writer are dropped before the native reset runs.
     */
    public final void reset() throws IOException {
        clearReaderWriter();
        _reset();
    }
    private final native void _reset() throws IOException;
    
    public void close() {
        clearReaderWriter();
        nativeFinalize();
    }

    public final native void enableSSL(boolean reqCert) throws IOException;
    public final native void disableSSL() throws IOException;
    public final native boolean isSSL();

    public final native void sslLoadServerCertificate(String certFile) throws IOException;
    public final native void sslLoadClientCertificate(String certFile) throws IOException;
    public final native void sslRequireCertificate(boolean enabled);
    public final native void sslSetVerifyCertificatePath(String certPath) throws IOException;

    public static final native void sslLoadDefaultServerCertificate(String certFile) throws IOException;
    public static final native void sslLoadDefaultClientCertificate(String certFile) throws IOException;
    
    /**
     * The channel is fetched from native code once, marked with setNoDestroy, and then returned on
     * every later call.
     */
    public final Channel getChannel() {
        if(_channel == null) {
            _channel = nativeChannel();
            _channel.setNoDestroy();
        }
        return _channel;
    }

    private final native Channel nativeChannel();


    /**
     * bufferSize only matters on the first call; later calls return the existing reader whatever
     * size is passed, and getWriter behaves the same way.
     */
    public final ByteReader getReader(long bufferSize) {
        if(_reader == null)
            _reader = new HTTPByteReader(this, bufferSize);
        return _reader;
    }
    public final ByteReader getReader() {
        return getReader(-1);
    }

    public final ByteWriter getWriter(long bufferSize) {
        if(_writer == null)
            _writer = new HTTPByteWriter(this, bufferSize);
        return _writer;
    }
    
    public final ByteWriter getWriter() {
        return getWriter(-1);
    }


    private ByteWriter _writer;
    private ByteReader _reader;
    private Channel _channel;
    /**
     * Holds -1 until setKeepAliveTimeout is called.
     */
    protected int	keepAliveTimeout = -1;
	private final native void setKANative(int keepAliveTimeout);
    
}
