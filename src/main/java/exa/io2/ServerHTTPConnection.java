package exa.io2;

import com.dalvaza.gni.GNI;

import java.io.IOException;

/**
 * The server side of an HTTP connection.
 *
 */
public class ServerHTTPConnection extends HTTPConnection
{
    static
    {
        System.loadLibrary(GNI.getLibraryName("exa.io2"));
    }

    /**
     * Package-private, so code outside exa.io2 cannot create one directly.
     */
    ServerHTTPConnection()
    {
    }

    private final native HTTPHeaders fetch(HTTPHeaders headers) throws IOException;

    /** Wait for a client request and parse it.
      * @param headers Headeers is an OUT parameter for performance reasons.
      */
    public final HTTPHeaders fetchHeaders(HTTPHeaders headers) throws IOException { return fetch(headers); }


    /**
     * Allocates new headers on each call. Use fetchHeaders(HTTPHeaders) to reuse one instance
     * across requests.
     */
    public final HTTPHeaders fetchHeaders() throws IOException { return fetchHeaders(new HTTPHeaders()); }

    /** Send reply headers. Status is the HTTP status. */
    private final native void send(int status, HTTPHeaders headers) throws IOException;

    public final void sendHeaders(int status, HTTPHeaders headers) throws IOException { send(status, headers); }

    /** Return the list of names of query variables. */
    public final native String[] getQueryVariables();

    /** Returns a merged view of query and body query variables. */
    public final HTTPVariable[] getAllVariables() { return getAllVariablesEx(false); }

    /** See {@link #getAllVariables}. */
    public final native HTTPVariable[] getAllVariablesEx(boolean keepKeyOrder);

    /** Return a variable set giving easy access to the query variables. */
    public final native HTTPVariableSet getVariableSet();

    /** Wait for a request only if everything went fine up to now. */
    public final boolean waitForQuery() {
        if (!isConnected()) return false;
        // Waits up to keepAliveTimeout milliseconds for the next request. It returns false on
        // timeout or when the connection is gone, which ends the caller's keep-alive loop.
        return Selector.select(new Selectable[] { this }, keepAliveTimeout) != null;
    }

};
