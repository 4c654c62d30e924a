/*
 * Runs a small threaded HTTP server on an HTTPServer listener and sends each request to the
 * SimpleHTTPHandler registered for its exact URI. The ServerRunner thread, started by start(),
 * loops on accept and gives each connection its own daemon ClientRunner thread. That thread serves
 * keep-alive requests on its connection until the connection fails or goes idle. The shared
 * stopping flag ends the accept loop: stop() sets it, then sends a GET to STOP_URI on its own port
 * so that a blocked accept returns. Unknown URIs get a 404 reply and IOExceptions get a 500 reply.
 */
package exa.io2;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class SimpleHTTPServer implements Closeable
{
    /**
     * Callback for one request. When it is called, fetchHeaders has already read the request
     * headers, and the handler must send the whole reply itself, because the connection is reset
     * afterwards and may carry the next keep-alive request.
     */
    public static interface SimpleHTTPHandler
    {
        public void handle(ServerHTTPConnection conn) throws IOException;
    }

    protected class ServerRunner extends Thread
    {
        public ServerRunner()
        {
        }
    
        public void run()
        {
            Thread.currentThread().setName(getClass().getSimpleName() + " thread");
            debug("server thread started");
            try
            {
                // The flag is checked only after accept returns, either with a connection or by
                // SocketTimeoutException, so a stop takes effect only after an incoming connection
                // (such as the self-request from stop()) or an accept timeout.
                while (!stopping())
                {
                    try
                    {
                        trace("accept");
                        ServerHTTPConnection conn = server.accept();
                        trace("accepted");
                        // Each connection gets its own thread, and the loop goes straight back to
                        // accepting.
                        ClientRunner client = new ClientRunner(conn);
                        client.start();
                    }
                    catch (SocketTimeoutException e)
                    {
                        trace("accept: timeout");
                        continue;
                    }
                }
            }
            finally
            {
                // Sets the outer server's flag even when the loop ends through an unchecked
                // exception from accept, so stopping() then reports true.
                synchronized (this)
                {
                    stopping = true;
                }
            }
            debug("server thread ended");
        }
    }
    
    protected class ClientRunner extends Thread
    {
        protected final ServerHTTPConnection conn;
    
        public ClientRunner(ServerHTTPConnection conn)
        {
            super();
            // Daemon, so open client connections do not keep the JVM running.
            setDaemon(true);
            this.conn = conn;
        }
    
        public void run()
        {
            Thread.currentThread().setName(getClass().getSimpleName() + " background thread");
            HTTPHeaders headers;
            try
            {
                debug("client thread started");
                while (true)
                {
                    // Returns false when the connection is no longer connected or no request
                    // arrives within the keep-alive timeout, which ends this client's loop.
                    if (!conn.waitForQuery())
                        break;
                    try
                    {
                        headers = conn.fetchHeaders();
                        // A null header set ends the loop without sending a reply.
                        if (headers == null)
                            break;
                        String url = headers.url;
                        // The percent-decoded URI is tried first and the raw URI second, so
                        // "/a%20b" matches a handler registered as "/a b" or as "/a%20b". A
                        // malformed escape makes decode throw IllegalArgumentException, which ends
                        // the thread through the RuntimeException catch below.
                        SimpleHTTPHandler handler = (SimpleHTTPHandler)table.get(URLDecoder.decode(url, "utf-8"));
                        if (handler == null)
                            handler = (SimpleHTTPHandler)table.get(url);
                        debug("request: " + url + " (handler==" + (handler != null ? handler.getClass().getName() : "null") + ")");
                        if (handler != null)
                        {
                            handler.handle(conn);
                        } else {
                            HTTPHeaders outHeaders = new HTTPHeaders();
                            outHeaders.append("Content-Type", "text/html; charset=\"UTF-8\"");
                            conn.sendHeaders(404, outHeaders);
                            conn.sendBody("URI could not be not found");
                            conn.flushBody();
                        }
                    }
                    catch (IOException e)
                    {
                        // An IOException from parsing, decoding or the handler gets a 500 reply on
                        // the same connection; if sending that reply also fails, the connection is
                        // given up.
                        try
                        {
                            HTTPHeaders outHeaders = new HTTPHeaders();
                            outHeaders.append("Content-Type", "text/html; charset=\"UTF-8\"");
                            conn.sendHeaders(500, outHeaders);
                            conn.sendBody("Server Error (" + e.toString() + ")");
                            conn.flushBody();
                        }
                        catch (IOException error)
                        {
                            trace("error handler double exception: " + error.toString());
                            break;
                        }
                    }
                    finally
                    {
                        try
                        {
                            // Runs after every request, whether it succeeded or failed, to prepare
                            // the connection for the next keep-alive request; a failed reset ends
                            // the loop.
                            conn.reset();
                        }
                        catch (IOException errReset)
                        {
                            trace("reset exception: " + errReset.toString());
                            break;
                        }
                    }
                }
            }
            catch (RuntimeException re) {
                // An unchecked exception anywhere in the loop ends this client, and the finally
                // still closes the connection.
                debug("caught top-level exception: " + re.getMessage());
            }
            finally
            {
                conn.close();
            }
            debug("client thread ended");
        }
    }

    protected boolean stopping;

    protected ServerRunner runner;

    protected Hashtable<String, SimpleHTTPHandler> table;

    protected final HTTPServer server;

    protected final InetAddress bindAddress;

    public static final String STOP_URI = "/StopServer";

    public SimpleHTTPServer(String address, int port) throws IOException
    {
        this(InetAddress.getByName(address), port);
    }

    protected static String inetAddressToString(InetAddress addr)
    {
        if (addr instanceof Inet4Address) {
            return addr.getHostAddress();
        } else if (addr instanceof Inet6Address) {            
            return "[" + addr.getHostAddress() + "]";
        } else
            throw new RuntimeException("unsupported address family");
    }
    
    public SimpleHTTPServer(InetAddress address, int port) throws IOException
    {
        bindAddress = address;
        // The listener is created here, but nothing is accepted until start() runs the
        // ServerRunner thread.
        server = new HTTPServer(inetAddressToString(address) + ":" + Integer.toString(port));
        runner = new ServerRunner();
        table = new Hashtable<String, SimpleHTTPHandler>();
        // Registered like any other handler, so removeHandler or addHandler on this URI replaces
        // it.
        addHandler("/StopServer", new StopHandler());
    }

    public void start()
    {
        runner.start();
    }

    public void close()
    {
        stop();
    }

    public int port()
    {
        return server.port();
    }

    public InetAddress bindAddress() throws UnknownHostException
    {
        return bindAddress;
    }

    public InetAddress address() throws UnknownHostException
    {
        InetAddress addr = bindAddress();
        if (addr.isAnyLocalAddress())
            return InetAddress.getByName("localhost");
        else
            return addr;
    }

    protected class StopHandler implements SimpleHTTPHandler
    {
        public StopHandler()
        {
        }

        /**
         * Runs for any client that requests STOP_URI, not only for stop(). It sets the flag and
         * replies 200, and the accept loop exits at its next check.
         */
        public void handle(ServerHTTPConnection conn) throws IOException
        {
            synchronized (SimpleHTTPServer.this)
            {
                stopping = true;
            }
            debug("/stop request received");
            HTTPHeaders outHeaders = new HTTPHeaders();
            outHeaders.append("Content-Type", "text/html; charset=\"UTF-8\"");
            conn.sendHeaders(200, outHeaders);
            conn.sendBody("OK.");
            conn.flushBody();
        }
    }

    public synchronized boolean stopping()
    {
        return stopping;
    }

    public void addHandler(String uri, SimpleHTTPHandler handler)
    {
        table.put(uri, handler);
    }

    public void removeHandler(String uri)
    {
        table.remove(uri);
    }

    public void stop()
    {
        // Only the first caller that finds stopping false does the shutdown. A later call, or a
        // call made after the StopHandler already ran, does nothing here, and server.close() is
        // then not reached from this method.
        boolean doStop = false;
        synchronized (this)
        {
            // TODO: really unclean
            if (!stopping)
            {
                doStop = true;
                stopping = true;
            }
        }
        if (doStop)
        {
            debug("closing HTTP server");
            try
            {
                InetAddress addr = address();
                debug("url: " + addr.getHostAddress().toString());
                // Requests STOP_URI from this server so that accept returns with a connection and
                // the loop sees the flag. Reading the input stream waits for the reply, bounded by
                // the 3000 ms connect and read timeouts.
                URL url = new URL("http", addr.getHostAddress(), server.port(), STOP_URI);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                int timeout = 3000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("GET");
                conn.connect();
                conn.getInputStream();
                conn.disconnect();
                debug("waiting for HTTP server thread");
                try
                {
                    // Waits without a limit for the accept thread, because the self-request
                    // succeeded.
                    runner.join();
                }
                catch (InterruptedException e)
                {
                    debug("join: " + e.toString());
                }
            }
            catch (IOException e)
            {
                // When the self-request fails, the join is limited to 3000 ms; the listener is
                // closed below in both cases.
                warning("error closing HTTP server", e);
                debug("waiting for HTTP server thread");
                try
                {
                    int timeout = 3000;
                    runner.join(timeout);
                }
                catch (InterruptedException ie)
                {
                    debug("join: " + ie.toString());
                }
            }
            server.close();
        }
    }

    /**
     * The logging hooks do nothing here; a subclass overrides them to get output.
     */
    protected void debug(String message)
    {
    }

    protected void trace(String message)
    {
    }

    protected void warning(String message)
    {
        debug(message);
    }

    protected void warning(String message, Throwable e)
    {
        warning(message + ": " + e.getMessage());
    }
}
