/*
 * Sends commands for one table to a region store server, each as an HTTP POST to "/" + tableName +
 * "/" + command, with little-endian ints and longs and length-prefixed byte arrays in the bodies.
 * Single-request calls are synchronized and share one lazily opened connection from getConn, which
 * each call resets in a finally block. The enumerate and enumerateLeaf calls each open their own
 * connection and, on success, hand it to the returned enumerator, which reads the results from its
 * stream. enumerateLeafBySlots instead opens a server session and passes this client to the
 * enumerator, which then calls getNextLeaf, enumerateSessionPing and enumerateSessionClose here.
 * Success is HTTP 202, except put, which expects 201; any other code raises IOException.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Compression;
import com.dalvaza.gds.Gens;
import com.dalvaza.net.url.Url;

import exa.io2.ByteReader;
import exa.io2.ByteWriter;
import exa.io2.ClientHTTPConnection;
import exa.io2.HTTPHeaders;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Client to connect to a RegionStoreServer
 *
 */
public class HTTPRegionStoreClient {

    /// Text commands
    public static final String GET = "get";
    /**
     * Each command becomes the last path segment after the table name, so HAS on table "t" is
     * posted to "/t/has".
     */
    public static final String HAS = "has";
    public static final String PUT = "put";
    public static final String REMOVE = "remove";
    public static final String NBBUCKETS = "nbbuckets";
    public static final String FLUSH = "flush";
    public static final String ENUMERATE = "enumerate";
    public static final String LIST_SLOTS = "listslots";
    public static final String ENUMERATE_LEAF = "enumerateleaf";
    public static final String ENUMERATE_LEAF_BY_SLOTS = "enumerateleafbyslots";
    public static final String GET_NEXT_LEAF = "getnextleaf";
    public static final String ENUMERATE_SESSION_PING = "enumeratesessionping";
    public static final String ENUMERATE_SESSION_CLOSE = "enumeratesessionclose";
    public static final String LIST_SESSIONS = "listsessions";
    public static final String KILL_SESSION = "killsession";

    // Custom HTTP header name
    public static final String COMPRESSION_FORMAT = "X-GDSCompressionType";

    /**
     *
     *  @param server the url of the server
     *  @param tableName the table name to query on
     */
    public HTTPRegionStoreClient(Url server, String tableName) {
        // No connection is opened here; the first request opens mainConn through getConn.
        this.server = server;
        this.tableName = tableName;
    }
    @Deprecated
    public HTTPRegionStoreClient(String server, String tableName) {
        // Only wraps the string in a Url and delegates to the other constructor.
        this(new Url(server), tableName);
    }
    /**
     * Return the number of buckets of the table
     *
     */
    public synchronized int nbBuckets() throws IOException {
        // -- Send headers
        ClientHTTPConnection conn = getConn();
        // The finally block resets the shared connection on both success and failure, so the next
        // synchronized call finds it ready for a new request.
        try {
            HTTPHeaders  headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            // The body is empty; the command in the path is the whole request.
            conn.post("/" + tableName + "/" + NBBUCKETS, headers, "");

            // -- Read response
            int code = conn.fetchHeaders(headers);
            if(code != 202) {
                throw new IOException("NbBuckets failed : HTTP code:"+code);
            }
            // -- Read values
            int nbBuckets = conn.getReader().readLEInt();
            return nbBuckets;
        } finally {
            conn.reset();
        }
    }
    /**
     * Checks for the exitence of the given key in the given table
     *
     * @param key the key to check the presence for
     * @throws java.io.IOException
     */
    public synchronized boolean has(byte[] key) throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            // The key is posted as the raw body with no length prefix, unlike put, where each
            // field carries its length.
            conn.post("/" + tableName + "/" + HAS, headers, key);
            // -- Read response
            int code = conn.fetchHeaders(headers);
            if (code != 202) {
                throw new IOException("Has failed : HTTP code:"+code);
            }
            // -- Read values
            byte r = conn.getReader().readByte();
            // Only a byte of exactly 1 means present; any other value is reported as absent.
            if (r != 1) {
                return false;
            }
            return true;
        } finally {
            conn.reset();
        }
    }

    /**
     * Get the value associated with key in the given table
     *
     * @param key the key to fetch the value for
     * @throws java.io.IOException
     */
    public synchronized byte[] get(byte[] key) throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.post("/" + tableName + "/" + GET, headers, key);

            // -- Read response
            int code = conn.fetchHeaders(headers);
            if (code != 202) {
                throw new IOException("Get failed : HTTP code " + code);
            }
            // -- Read values
            ByteReader reader = conn.getReader();
            // The value arrives length-prefixed. A size of 0 yields an empty array, and a negative
            // size makes the array allocation throw NegativeArraySizeException.
            int size = reader.readLEInt();
            byte[] value = new byte[size];
            reader.readBytes(value);
            return value;
        } finally {
            conn.reset();
        }
    }

    /**
     * Remove the mapping at the given key
     *
     * @param key the key to remove
     * @throws java.io.IOException
     */
    public synchronized void remove(byte[] key) throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.post("/" + tableName + "/" + REMOVE, headers, key);

            // -- Read response
            int code = conn.fetchHeaders(headers);
            if (code != 202) {
                throw new IOException("Remove failed : HTTP code:"+code);
            }
        } finally {
            conn.reset();
        }
    }
    /**
     * Set the value associated with the key in the given table
     *
     * @param key the key associated with the value
     * @param value the value to add
     * @throws java.io.IOException
     */
    public synchronized void put(byte[] key, byte[] value) throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            // -- Send headers
            HTTPHeaders  headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            // Headers are sent separately because the body is built through the writer. For a
            // 3-byte key and a 5-byte value it is 4+3+4+5 = 16 bytes.
            conn.sendHeaders("POST", "/" + tableName + "/" + PUT, headers);

            ByteWriter writer = conn.getWriter();
            writer.writeLEInt(key.length);
            writer.writeBytes(key);
            writer.writeLEInt(value.length);
            writer.writeBytes(value);
            // The writer is flushed and the body sent before fetchHeaders, so the response is
            // awaited only after all four fields are out.
            writer.flush();
            conn.sendBody(false);

            // -- Read response
            int code = conn.fetchHeaders(headers);
            // Put is the only command that expects 201 rather than 202.
            if (code != 201) {
                throw new IOException("Put failed : HTTP code:"+code);
            }
        } finally {
            conn.reset();
        }
    }
    /**
     * Flush pending updates to the region
     *
     * @throws java.io.IOException
     */
    public synchronized void flush() throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.post("/" + tableName + "/" + FLUSH, headers, "");
            // -- Read response
            int code = conn.fetchHeaders(headers);
            if (code != 202) {
                throw new IOException("Flush failed : HTTP code:"+code);
            }
        } finally {
            conn.reset();
        }
    }
    /**
     * Return the slots of a table at a given point in time
     *
     * @throws java.io.IOException
     */
    public synchronized RegionSlots listSlots() throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.post("/" + tableName + "/" + LIST_SLOTS, headers, "");

            // -- Read response
            int code = conn.fetchHeaders(headers);
            if (code != 202) {
                throw new IOException("ListSlots failed : HTTP code:"+code);
            }
            // -- Read values
            ByteReader reader = conn.getReader();
            // The layout is a bucket count, then for each bucket a slot count followed by that
            // many (from int, to int, size long) records. Two buckets holding one and zero slots
            // read 4 + 4 + 16 + 4 = 28 bytes.
            int nbBuckets = reader.readLEInt();
            final RegionSlots infos = new RegionSlots(nbBuckets);

            for (int bucket=0; bucket<nbBuckets; bucket++) {
                int size = reader.readLEInt();
                for (int i=0; i<size; i++) {
                    int from = reader.readLEInt();
                    int to = reader.readLEInt();
                    long sizeInB = reader.readLELong();
                    Gens g;
                    g = new Gens().init(from, to);
                    // The bucket number comes from the loop index, not from the stream, so slots
                    // must arrive in bucket order.
                    infos.slots.add(new RegionSlot(bucket, g, sizeInB));
                }
            }
            return infos;

        } finally {
            conn.reset();
        }
    }

    /**
     * Return the enumeration sessions opened on the server
     *
     * @throws java.io.IOException
     */
    public synchronized List<Session> listSessions() throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.post("/" + tableName + "/" + LIST_SESSIONS, headers, "");

            // -- Read response
            int code = conn.fetchHeaders(headers);
            if (code != 202) {
                throw new IOException("ListSessions failed : HTTP code:"+code);
            }
            // -- Read values
            List<Session> sessions = new ArrayList<>();
            ByteReader reader = conn.getReader();
            // Each session record is an id long, a time long, an address length int, then that
            // many UTF-8 bytes.
            int nSessions = reader.readLEInt();
            for (int i=0; i<nSessions; i++) {
                long sessionId = reader.readLELong();
                long time = reader.readLELong();
                int size = reader.readLEInt();
                byte[] remoteAddrBytes = new byte[size];
                reader.readBytes(remoteAddrBytes);
                // An unsupported charset name would surface as UnsupportedEncodingException, which
                // is an IOException.
                sessions.add(new Session(sessionId, time, new String(remoteAddrBytes, "utf-8")));
            }
            return sessions;
        } finally {
            conn.reset();
        }
    }

    /**
     * Immutable record of one server-side enumeration session; its private constructor means only
     * this outer class creates it, here in listSessions.
     */
    public static class Session {
        private final long sessionId;
        private final long time;
        private final String remoteAddress;

        private Session(long sessionId, long time, String remoteAddress) {
            this.sessionId = sessionId;
            this.time = time;
            this.remoteAddress = remoteAddress;
        }

        public long getSessionId() {
            return sessionId;
        }

        public long getTime() {
            return time;
        }

        public String getRemoteAddress() {
            return remoteAddress;
        }

        // yes this is not thread-safe
        final private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        /**
         * The time field is read as epoch milliseconds and printed in the JVM's default time zone
         * inside a one-element XML-style tag; each Session owns its own formatter.
         */
        @Override
        public String toString() { //full xml formatting
            return "<Session sessionId=\"" + sessionId +
                    "\" time=\"" + dateFormat.format(new Date(time)) + "\" remoteAddress=\"" + remoteAddress  + "\"/>";
        }

    }

    /**
     * Kill an opened session on server
     *
     * @param sessionId the unique of the session.
     * @throws java.io.IOException
     */
    public synchronized void killSession(long sessionId) throws IOException {
        // Killing a session sends the same command as enumerateSessionClose; the nested
        // synchronized call re-enters the monitor this thread already holds.
        enumerateSessionClose(sessionId);
    }

    /*
     *Enumerate the keys contained in the given bucket
     *@param bucket : specify the bucket to enumerate, -1 means all buckets
     *@param from : each bucket's iteration starts and is included
     *@param to : each bucket's iteration ends
     */
    public HTTPRegionEnumerator enumerate(int bucket, int from, int to, byte[] prefix, boolean prefixOnly) throws IOException {
        // A dedicated connection, not mainConn, because the enumerator keeps reading this response
        // stream while other calls go on using mainConn; the method touches no shared state and so
        // is not synchronized.
        ClientHTTPConnection conn = newConn();

        // -- Send headers
        HTTPHeaders  headers = new HTTPHeaders();
        headers.contentType = "application/octet-stream";
        headers.mime = "utf8";
        conn.sendHeaders("POST", "/" + tableName + "/" + HTTPRegionStoreClient.ENUMERATE, headers);
        ByteWriter writer = conn.getWriter();
        // The body is bucket, from, to, prefix length plus bytes, then one prefixOnly byte. A null
        // prefix and an empty prefix both send length 0 and cannot be told apart.
        writer.writeLEInt(bucket);
        writer.writeLEInt(from);
        writer.writeLEInt(to);
        if(prefix != null) {
            writer.writeLEInt(prefix.length);
            writer.writeBytes(prefix);
        } else {
            writer.writeLEInt(0);
        }
        if(prefixOnly) {
            writer.writeByte((byte)1);
        } else {
            writer.writeByte((byte)0);
        }

        writer.flush();

        conn.sendBody(false);

        // -- Fetch the headers
        int code = conn.fetchHeaders(headers);
        if (code != 202) {
            // On failure nothing else owns this connection, so it is closed here; on success it
            // passes to the returned enumerator.
            conn.close();
            throw new IOException("Enumerate failed : HTTP code:"+code);
        }

        // -- Go ahead
        return new HTTPRegionEnumerator(conn);
    }

    public HTTPRegionEnumerator enumerate(byte[] prefix, boolean onlyPrefix) throws IOException {
        // Bucket -1 selects all buckets, and the range runs from 0 with to set to -1.
        return enumerate(-1, 0, -1, prefix, onlyPrefix);
    }
    public HTTPRegionEnumerator enumerate() throws IOException {
        return enumerate(-1, 0, -1, null, false);
    }

    /**
     * Same request layout as enumerate, followed by three flag bytes in the order getData,
     * withData, withDeleted.
     */
    public HTTPRegionLeafEnumerator enumerateLeaf(int bucket, int from, int to, byte[] prefix, boolean prefixOnly, boolean getData, boolean withData, boolean withDeleted) throws IOException {
        ClientHTTPConnection conn = newConn();

        // -- Send headers
        HTTPHeaders  headers = new HTTPHeaders();
        headers.contentType = "application/octet-stream";
        headers.mime = "utf8";
        conn.sendHeaders("POST", "/" + tableName + "/" + ENUMERATE_LEAF, headers);
        ByteWriter writer = conn.getWriter();
        writer.writeLEInt(bucket);
        writer.writeLEInt(from);
        writer.writeLEInt(to);
        if(prefix != null) {
            writer.writeLEInt(prefix.length);
            writer.writeBytes(prefix);
        } else {
            writer.writeLEInt(0);
        }
        if(prefixOnly) {
            writer.writeByte((byte)1);
        } else {
            writer.writeByte((byte)0);
        }
        if(getData) {
            writer.writeByte((byte)1);
        } else {
            writer.writeByte((byte)0);
        }
        if(withData) {
            writer.writeByte((byte)1);
        } else {
            writer.writeByte((byte)0);
        }
        if(withDeleted) {
            writer.writeByte((byte)1);
        } else {
            writer.writeByte((byte)0);
        }

        writer.flush();

        conn.sendBody(false);

        // -- Fetch the headers
        int code = conn.fetchHeaders(headers);
        // On failure the private connection is closed; on success it is handed to the enumerator
        // together with getData, which tells it whether leaf values follow in the stream.
        if(code != 202) {
            conn.close();
            throw new IOException("EnumerateLeaf failed : HTTP code:" + code);
        }

        // -- Go ahead
        return new HTTPRegionLeafEnumerator(conn, getData);
    }

    public HTTPRegionLeafEnumerator enumerateLeaf(int bucket, byte[] prefix, boolean prefixOnly, boolean getData, boolean withData, boolean withDeleted) throws IOException {
        // Fixes the range at from 0 and to -1, leaving bucket choice to the caller.
        return enumerateLeaf(bucket, 0, -1, prefix, prefixOnly, getData, withData, withDeleted);
    }

    public synchronized HTTPRegionLeafBySlotsEnumerator enumerateLeafBySlots(byte[] prefix, boolean prefixOnly, boolean getData) throws IOException {
        // Uses the shared connection because the response is only a session id and a slot count;
        // leaves are then fetched one call at a time through getNextLeaf.
        ClientHTTPConnection conn = getConn();

        try {
            // -- Init values
            long sessionId = -1;
            // Both placeholders are overwritten from the response before any return; on a non-202
            // code the method throws instead.
            int  nbSlots = -1;

            // -- Send headers
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.sendHeaders("POST", "/" + tableName + "/" + ENUMERATE_LEAF_BY_SLOTS, headers);
            ByteWriter writer = conn.getWriter();
            if(prefix != null) {
                writer.writeLEInt(prefix.length);
                writer.writeBytes(prefix);
            } else {
                writer.writeLEInt(0);
            }
            if(prefixOnly) {
                writer.writeByte((byte)1);
            } else {
                writer.writeByte((byte)0);
            }
            if(getData) {
                writer.writeByte((byte)1);
            } else {
                writer.writeByte((byte)0);
            }

            writer.flush();

            conn.sendBody(false);

            // -- Fetch the headers
            int code = conn.fetchHeaders(headers);
            if(code != 202) {
                throw new IOException("EnumerateLeaf failed : HTTP code:" + code);
            }
            // The response body is the session id (a long) followed by the number of slots (an
            // int).
            ByteReader reader = conn.getReader();
            sessionId = reader.readLELong();
            nbSlots = reader.readLEInt();

            // The enumerator receives this client so it can make the per-leaf and session calls
            // back through it.
            return new HTTPRegionLeafBySlotsEnumerator(this, sessionId, nbSlots, getData);
        } finally {
            conn.reset();
        }
    }
    /**
     * Request body is session id, slot id and the getData byte. A key length of -1 means the slot
     * has no more leaves, and null is returned for it.
     */
    protected synchronized RegionLeaf getNextLeaf(long sessionId, int slotId, boolean getData) throws IOException, NoSuchElementException {
        ClientHTTPConnection conn = getConn();
        try {
            // -- Send headers
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.sendHeaders("POST", "/" + tableName + "/" + GET_NEXT_LEAF, headers);
            ByteWriter writer = conn.getWriter();
            writer.writeLELong(sessionId);
            writer.writeLEInt(slotId);
            if(getData) {
                writer.writeByte((byte)1);
            } else {
                writer.writeByte((byte)0);
            }
            writer.flush();

            conn.sendBody(false);

            // -- Fetch the headers
            int code = conn.fetchHeaders(headers);
            if(code != 202) {
                throw new IOException("EnumerateLeaf failed : HTTP code:" + code);
            }
            // -- Read values
            ByteReader reader = conn.getReader();
            int kLen = -1;
            if((kLen = reader.readLEInt()) == -1) {
                return null;
            }
            byte[] key = new byte[kLen];
            reader.readBytes(key);
            // After the key come from, to, a long offset, an int size, a deleted byte and a
            // compression byte; the value bytes follow only when getData was requested.
            int from = reader.readLEInt();
            int to = reader.readLEInt();
            long offset = reader.readLELong();
            int size = reader.readLEInt();
           boolean deleted = false;
           if (reader.readByte() == 1) {
                deleted = true;
            }
            Compression compressionFormat = Compression.None;
            // Every accepted code assigns compressionFormat, so the initial None is never
            // returned; code 3 yields null.
            switch (reader.readByte()) {
            case 0:
               compressionFormat = Compression.LCS;
               break;
            case 1:
               compressionFormat = Compression.GZip;
               break;
            case 2:
               compressionFormat = Compression.FastLZ;
               break;
            case 3:
               compressionFormat = null;
               break;
            case 4:
               compressionFormat = Compression.LZ4;
               break;
            default:
               // Any code outside 0 to 4 raises NoSuchElementException rather than IOException.
               throw new NoSuchElementException("Unknown compression format");
            }
            byte[] value = null;
           // Without getData the value stays null, while size and offset are still recorded in the
           // leaf.
           if (getData) {
                value = new byte[size];
               // A short read of the value is reported as an IOException.
               if (reader.readBytes(value) != size) {
                   throw new IOException("Invalid leaf size");
               }
            }
            RegionLeaf leaf;
            // from and to become the leaf's Gens range, as in listSlots.
            leaf = new RegionLeaf(key, size, offset, value, new Gens().init(from, to), compressionFormat, deleted);
            return leaf;
        } finally {
            conn.reset();
        }
    }
    /**
     * The body holds only the session id; a non-202 reply raises IOException.
     */
    protected synchronized void enumerateSessionPing(long sessionId) throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            // -- Send headers
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.sendHeaders("POST", "/" + tableName + "/" + ENUMERATE_SESSION_PING, headers);
            ByteWriter writer = conn.getWriter();
            writer.writeLELong(sessionId);
            writer.flush();

            conn.sendBody(false);

            // -- Fetch the headers
            int code = conn.fetchHeaders(headers);
            if(code != 202) {
                throw new IOException("EnumerateSessionPing failed : HTTP code:" + code);
            }
        } finally {
            conn.reset();
        }
    }
    /**
     * The body holds only the session id; killSession also reaches the server through this method.
     */
    protected synchronized void enumerateSessionClose(long sessionId) throws IOException {
        ClientHTTPConnection conn = getConn();
        try {
            // -- Send headers
            HTTPHeaders headers = new HTTPHeaders();
            headers.contentType = "application/octet-stream";
            headers.mime = "utf8";
            conn.sendHeaders("POST", "/" + tableName + "/" + ENUMERATE_SESSION_CLOSE, headers);
            ByteWriter writer = conn.getWriter();
            writer.writeLELong(sessionId);
            writer.flush();

            conn.sendBody(false);

            // -- Fetch the headers
            int code = conn.fetchHeaders(headers);
            if(code != 202) {
                throw new IOException("EnumerateSessionClose failed : HTTP code:" + code);
            }
        } finally {
            conn.reset();
        }
    }
// ===========================================================================
//   PRIVATE METHODS AND MEMBERS
// ===========================================================================
    /// Create a new connection
    private ClientHTTPConnection newConn() throws IOException {
        // Each call opens a separate connection to the configured server.
        return new ClientHTTPConnection(server);
    }

    /**
     * Reuses mainConn while it is connected. Otherwise close() clears it and the recursive call
     * takes the null branch, so the recursion goes at most one level deep.
     */
    private ClientHTTPConnection getConn() throws IOException {
        if (mainConn == null) {
            mainConn = newConn();
            return mainConn;
        }
        if (mainConn.isConnected()) {
            return mainConn;
        }
        close();
        return getConn();
    }

    /// Close the connection
    public void close() {
        // Setting mainConn to null makes the next getConn open a fresh connection; connections
        // owned by enumerators are not affected.
        if(mainConn != null) {
            mainConn.close();
            mainConn = null;
        }
    }

    /**
     * Shared by the synchronized single-request methods; it stays null until the first one runs.
     */
    ClientHTTPConnection mainConn = null;

    // HTTP server address
    private final Url server;

    // Name of the targeted table
    private final String tableName;
}
