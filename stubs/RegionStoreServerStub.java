/*
 * Stand-in for the "RegionStoreServer" that HTTPRegionStoreClient talks to, which is not in this tree:
 * an HTTP server on loopback that answers the client's commands (POST /<table>/<cmd>, integers
 * little-endian) over a real RegionStore kept in <dir> (strBTree storages of LEAF_SIZE keys a leaf).
 * Answers nbbuckets, has, get, remove, put, flush, listslots, enumerate, enumerateleaf, and the leaf
 * sessions: enumerateleafbyslots opens one over RegionStore.enumerateLeafBySlots (each leaf enumerator
 * a slot of it), getnextleaf, enumeratesessionping, enumeratesessionclose and
 * listsessions; a session not pinged for SESSION_TIMEOUT_MS is closed.
 * Run from the checkout, built first:
 *     bin/run stubs/RegionStoreServerStub.java <dir> <table> <nbBuckets> <port> [compression of the data leaves]
 */
import com.dalvaza.gds.Compression;
import com.dalvaza.gds.StorageReadParams;
import com.dalvaza.gds.service.RegionLeaf;
import com.dalvaza.gds.service.RegionLeafEnumerator;
import com.dalvaza.gds.service.RegionParams;
import com.dalvaza.gds.service.RegionSlot;
import com.dalvaza.gds.service.RegionSlots;
import com.dalvaza.gds.service.RegionStore;
import com.dalvaza.gds.service.RegionStrBTreeStorageType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import exa.io2.atom.FPIStream;
import exa.io2.atom.KV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RegionStoreServerStub {
    private final RegionStore store = new RegionStore();
    private final String table;
    static final int LEAF_SIZE = 4;
    static final long SESSION_TIMEOUT_MS = 60000;

    /** A leaf session: its leaf enumerators (its slots), the client and the time of its last call. */
    static final class Session {
        final List<RegionLeafEnumerator> slots = new ArrayList<>();
        final String address;
        volatile long time = System.currentTimeMillis();
        Session(String address) { this.address = address; }
        void close() throws IOException { for (RegionLeafEnumerator e : slots) e.close(); }
    }
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong lastSession = new AtomicLong();

    RegionStoreServerStub(String dir, String table, int nbBuckets, String compression) {
        RegionParams p = new RegionParams();
        p.url = dir;
        p.tableName = this.table = table;
        p.nbBuckets = nbBuckets;
        p.maxRamSizeInB = 64 << 20;
        p.compressionMethod1 = p.compressionMethod2 = compression;
        RegionStrBTreeStorageType t = new RegionStrBTreeStorageType();
        t.nbElementInLeaf = LEAF_SIZE;
        t.nbBloomBitsPerElement = new int[] {10};
        p.storageTypeAdd = p.storageTypeDel = t;
        p.readParams = StorageReadParams.mmap(false, false, false);
        store.open(p);
    }

    /** A little-endian response body. */
    static final class Out extends ByteArrayOutputStream {
        Out i(int v) { return b(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()); }
        Out l(long v) { return b(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()); }
        Out b(byte[] v) { write(v, 0, v.length); return this; }
    }

    static byte[] bytes(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    /** One leaf: int kLen, key, int from, int to, long offset, int size, byte deleted, byte compression, [size bytes]. */
    static void leaf(Out out, RegionLeaf l, boolean getData) {
        Compression[] codes = {Compression.LCS, Compression.GZip, Compression.FastLZ, Compression.None, Compression.LZ4};
        int code = java.util.Arrays.asList(codes).indexOf(l.compressionFormat == null ? Compression.None : l.compressionFormat);
        out.i(l.key.length).b(l.key).i(l.gens.from).i(l.gens.to).l(l.offset).i(l.size);
        out.write(l.deleted ? 1 : 0);
        out.write(code);
        if (getData) out.b(l.value);
    }

    Session session(long id) {
        Session s = sessions.get(id);
        if (s == null) throw new IllegalArgumentException("no session " + id);
        s.time = System.currentTimeMillis();
        return s;
    }

    void handle(HttpExchange x) throws IOException {
        for (Map.Entry<Long, Session> s : sessions.entrySet())
            if (System.currentTimeMillis() - s.getValue().time > SESSION_TIMEOUT_MS && sessions.remove(s.getKey()) != null) s.getValue().close();
        String[] path = x.getRequestURI().getPath().split("/");
        ByteBuffer in = ByteBuffer.wrap(x.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        byte[] body = in.array();
        Out out = new Out();
        int code = 202;
        try {
            if (path.length != 3 || !path[1].equals(table)) throw new IllegalArgumentException("no table " + x.getRequestURI());
            switch (path[2]) {
            case "nbbuckets": out.i(store.listSlots().nbBuckets); break;
            case "has": out.write(store.has(body) ? 1 : 0); break;
            case "get": {
                byte[] v = store.get(body);
                out.i(v == null ? 0 : v.length).b(v == null ? new byte[0] : v);
                break;
            }
            case "remove": store.remove(body); break;
            case "put": store.put(bytes(in, in.getInt()), bytes(in, in.getInt())); code = 201; break;
            case "flush": store.flush(); break;
            case "listsessions": {
                out.i(sessions.size());
                for (Map.Entry<Long, Session> s : sessions.entrySet()) {
                    byte[] a = s.getValue().address.getBytes("utf-8");
                    out.l(s.getKey()).l(s.getValue().time).i(a.length).b(a);
                }
                break;
            }
            case "listslots": {
                RegionSlots s = store.listSlots();
                out.i(s.nbBuckets);
                for (int b = 0; b < s.nbBuckets; b++) {
                    int n = 0;
                    for (RegionSlot r : s.slots) if (r.bucket == b) n++;
                    out.i(n);
                    for (RegionSlot r : s.slots) if (r.bucket == b) out.i(r.gens.from).i(r.gens.to).l(r.size);
                }
                break;
            }
            case "enumerate": {
                int bucket = in.getInt(), from = in.getInt(), to = in.getInt();
                byte[] prefix = bytes(in, in.getInt());
                boolean prefixOnly = in.get() == 1;
                FPIStream e = bucket < 0 ? store.enumerate(prefix.length == 0 ? null : prefix, prefixOnly)
                        : store.enumerate(bucket, from, to, prefix.length == 0 ? null : prefix, prefixOnly);
                for (KV kv : e.kvs()) {
                    if (kv.deleted) continue;
                    out.i(kv.keyLen).b(java.util.Arrays.copyOf(kv.key, kv.keyLen)).i(kv.valueLen).b(java.util.Arrays.copyOf(kv.value, kv.valueLen));
                }
                e.close();
                out.i(-1);
                break;
            }
            case "enumerateleaf": {
                int bucket = in.getInt(), from = in.getInt(), to = in.getInt();
                byte[] prefix = bytes(in, in.getInt());
                boolean prefixOnly = in.get() == 1, getData = in.get() == 1, withData = in.get() == 1, withDeleted = in.get() == 1;
                RegionLeafEnumerator e = bucket < 0
                        ? store.enumerateLeafNoLock(from, to, prefix.length == 0 ? null : prefix, prefixOnly, getData, withData, withDeleted)
                        : store.enumerateLeaf(bucket, from, to, prefix.length == 0 ? null : prefix, prefixOnly, getData, withData, withDeleted);
                try {
                    while (e.hasNext()) leaf(out, e.next(), getData);
                } finally {
                    e.close();
                }
                out.i(-1);
                break;
            }
            case "enumerateleafbyslots": {
                byte[] prefix = bytes(in, in.getInt());
                boolean prefixOnly = in.get() == 1;
                Session s = new Session(x.getRemoteAddress().toString());
                for (RegionLeafEnumerator e : store.enumerateLeafBySlots(prefix.length == 0 ? null : prefix, prefixOnly)) s.slots.add(e);
                long id = lastSession.incrementAndGet();
                sessions.put(id, s);
                out.l(id).i(s.slots.size());
                break;
            }
            case "getnextleaf": {
                long id = in.getLong();
                RegionLeafEnumerator e = session(id).slots.get(in.getInt());
                boolean getData = in.get() == 1;
                if (e.hasNext()) leaf(out, e.next(), getData);
                else out.i(-1);
                break;
            }
            case "enumeratesessionping": session(in.getLong()); break;
            case "enumeratesessionclose": {
                Session s = sessions.remove(in.getLong());
                if (s != null) s.close();
                break;
            }
            default: code = 404;
            }
        } catch (Exception e) {
            code = 500;
            out.reset();
            out.b(String.valueOf(e).getBytes("utf-8"));
        }
        x.sendResponseHeaders(code, out.size() == 0 ? -1 : out.size());
        try (OutputStream os = x.getResponseBody()) {
            out.writeTo(os);
        }
    }

    public static void main(String[] args) throws Exception {
        RegionStoreServerStub stub = new RegionStoreServerStub(args[0], args[1], Integer.parseInt(args[2]), args.length > 4 ? args[4] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[3])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("RegionStoreServerStub: table " + args[1] + " on http://localhost:" + args[3] + "/");
    }
}
