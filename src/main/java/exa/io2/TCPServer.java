/*
 * Wraps a native TCP listener that binds to an address string, optionally with SSL, and accepts
 * connections as Channel objects. The default timeout and buffer size are kept in Java fields and
 * passed to the native accept by the no-argument accept(). Constructors that omit them use -2 and
 * -1L, and those that omit the backlog use 1000. close() releases the native object through
 * nativeFinalize.
 */
package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.net.SocketTimeoutException;

/**
 * 
 * The implementation of a basic IP server.
 * 
 */
public class TCPServer extends GNINativeObject implements Server<Channel>
{
    static
    {
        System.loadLibrary(GNI.getLibraryName("exa.io2"));
    }

    
    private int timeout;
    private long bufferSize;
    
    public TCPServer(String address, int backLog, boolean ssl, int defaultTimeout, long defaultBufferSize)
    {
        this.timeout = defaultTimeout;
        this.bufferSize = defaultBufferSize;
        // Called after the defaults are stored; the native side receives only the address, backlog
        // and SSL flag.
        init(address, backLog, ssl);
    }

    public TCPServer(String address, int backLog, boolean ssl)
    {
        this(address, backLog, ssl, -2, -1L);
    }

    public TCPServer(String address, int backLog)
    {
        this(address, backLog, false, -2, -1L);        
    }

    public TCPServer(String address, boolean ssl)
    {
        this(address, 1000, ssl, -2, -1L);        
    }
    
    public TCPServer(String address)
    {
        this(address, 1000, false, -2, -1L);        
    }

    private native void init(String address, int backLog, boolean ssl);

    public final native Channel accept(int timeout, long bufferSize) throws SocketTimeoutException;
    public final Channel accept() throws SocketTimeoutException
    {
        return accept(timeout, bufferSize);
    }

    
    public void close() {
        this.nativeFinalize();
    }
    
    public final native int port();
    public final native String address();
};
