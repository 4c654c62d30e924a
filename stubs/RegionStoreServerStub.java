/*
 * Stand-in for the "RegionStoreServer" that HTTPRegionStoreClient talks to, which is not in this tree:
 * an HTTP server on loopback that answers the client's commands (POST /<table>/<cmd>, integers
 * little-endian) over a real RegionStore kept in <dir>. Answers nbbuckets, has, get, remove, put,
 * flush, listslots, listsessions (no session: the leaf sessions are not served) and enumerate.
 * Run from the checkout, built first:
 *     bin/run stubs/RegionStoreServerStub.java <dir> <table> <nbBuckets> <port>
 */
import com.dalvaza.gds.StorageReadParams;
import com.dalvaza.gds.service.RegionParams;
import com.dalvaza.gds.service.RegionSlot;
import com.dalvaza.gds.service.RegionSlots;
import com.dalvaza.gds.service.RegionStore;
import com.dalvaza.gds.service.RegionTrieStorageType;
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

public class RegionStoreServerStub {
    private final RegionStore store = new RegionStore();
    private final String table;

    RegionStoreServerStub(String dir, String table, int nbBuckets) {
        RegionParams p = new RegionParams();
        p.url = dir;
        p.tableName = this.table = table;
        p.nbBuckets = nbBuckets;
        p.maxRamSizeInB = 64 << 20;
        p.storageTypeAdd = p.storageTypeDel = new RegionTrieStorageType();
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

    void handle(HttpExchange x) throws IOException {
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
            case "listsessions": out.i(0); break;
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
        RegionStoreServerStub stub = new RegionStoreServerStub(args[0], args[1], Integer.parseInt(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[3])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("RegionStoreServerStub: table " + args[1] + " on http://localhost:" + args[3] + "/");
    }
}
