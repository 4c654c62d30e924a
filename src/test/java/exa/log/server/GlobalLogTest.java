/*
 * Starts a bee process from a generated configuration that mounts GlobalLog at /GL over HTTP, with
 * its entry store in a temporary folder. The test sends entries and queries through a
 * BeeServiceClient, then builds GlobalLog objects directly on the same store path to check that
 * flushed entries persist. The server is started once in serve and stopped in stop, and the steps
 * inside the single test depend on one another in order.
 */
package exa.log.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.bee.BeeServiceClient;
import com.dalvaza.bee.DirectoryLoader;
import com.dalvaza.bee.Queen;

import exa.bee.LongValue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The global log as the bee servlet mounts it, with its entry store in a local WormFS. */
public class GlobalLogTest {
    /**
     * A class rule keeps the folder, and with it the store, for the whole class, so the server and
     * the GlobalLog objects built later share it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static DirectoryLoader main;
    private static BeeServiceClient client;
    private static String store;

    @BeforeClass
    public static void serve() throws Exception {
        // Binding port 0 makes the system pick a free port; the socket is closed again so the bee
        // server can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        store = tmp.newFolder().getAbsolutePath();
        File conf = tmp.newFile();
        // The DIRECTORY key puts the /GL service with beeKey GL on the server at this port, and
        // the GL.* keys point the entry store at the folder and keep the last 10 entries.
        Files.write(conf.toPath(), ("<beegistry><key name='processName'>main</key><key name='hostname'>localhost</key>"
            + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='GL'><GlobalLog xmlns='jexa:exa.log.server'/></key>"
            + "<key name='GL.entriesStoreRootPath'>" + store + "</key><key name='GL.lastLogSize'>10</key>"
            + "<key name='GL.enableGlobalLogEntryStore'>true</key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'><BeeHost name='localhost' install='*'>"
            + "<BeeProcess name='main'><BeeServer name='default' protocol='http' port='" + port + "'>"
            + "<BeeService name='/GL' beeKey='GL' type='java_bee' schemaName='exa.log.server.GlobalLog'/>"
            + "</BeeServer></BeeProcess></BeeHost></Product></DirectoryExtract></key></beegistry>").getBytes(StandardCharsets.UTF_8));
        // The configuration has to be loaded before getKey can return the DirectoryLoader under
        // mainjava.
        Queen.loadConfiguration(conf.toURI().toString(), "", null);
        main = (DirectoryLoader) Queen.getKey("mainjava");
        main.start();
        client = new BeeServiceClient("http://localhost:" + port + "/GL", GlobalLogBeeServiceHelper.class);
    }

    @AfterClass
    public static void stop() {
        main.stop();
    }

    private static void add(String level, String component, int code, String message) throws Exception {
        client.dispatch("addGlobalLogEntry", new AddGlobalLogEntry().withLevel(level).withComponent(component)
            .withCode(code).withMessage(message), 5000);
    }

    private static GlobalLogEntryList get(GetGlobalLogs filter) throws Exception {
        return (GlobalLogEntryList) client.dispatch("getGlobalLogs", filter, 5000);
    }

    @Test
    public void entriesAreFilteredCountedFlushedAndCleared() throws Exception {
        long before = System.currentTimeMillis();
        add("error", "indexer", 1, "disk full");
        add("warn", "crawler", 2, "slow site");
        add("error", "crawler", 3, "site down");
        // getLastLogs puts the newest entry first, so index 0 is "site down", the last one added.
        assertEquals("site down", ((GlobalLogEntryList) client.dispatch("getLastLogs", null, 5000))
            .getGlobalLogEntry().get(0).getMessage());
        client.dispatch("flushGlobalLogEntryStore", null, 5000);
        assertEquals(3, ((LongValue) client.dispatch("countGlobalLogEntries", null, 5000)).getValue());

        assertEquals(2, get(new GetGlobalLogs().withLevelFilter("error")).getGlobalLogEntry().size());
        // "crawl" matches the component "crawler"; of the two crawler entries, the limit of one
        // returns "slow site", the earlier one.
        GlobalLogEntryList crawler = get(new GetGlobalLogs().withComponentFilter("crawl").withMaxEntries(1));
        assertEquals(1, crawler.getGlobalLogEntry().size());
        assertEquals("slow site", crawler.getGlobalLogEntry().get(0).getMessage());
        assertEquals(3, get(new GetGlobalLogs().withStartTime(before)).getGlobalLogEntry().size());
        // An end time before the first add excludes every entry.
        assertEquals(0, get(new GetGlobalLogs().withEndTime(before - 1)).getGlobalLogEntry().size());

        // Built directly over the same store path, this object sees the three flushed entries
        // without the server.
        GlobalLog reopened = new GlobalLog(10, true, store);
        assertEquals(3, reopened.getLastLogs().getGlobalLogEntry().size());
        assertEquals("indexer", reopened.getGlobalLogs(new GetGlobalLogs().withCodeFilter("1"))
            .getGlobalLogEntry().get(0).getComponent());
        // With 2 as its first argument, getLastLogs returns only the two newest entries, newest
        // first: "site down", then "slow site".
        GlobalLogEntryList newest = new GlobalLog(2, true, store).getLastLogs();
        assertEquals("site down", newest.getGlobalLogEntry().get(0).getMessage());
        assertEquals("slow site", newest.getGlobalLogEntry().get(1).getMessage());

        // After clearing the store, the count served over HTTP drops to 0.
        client.dispatch("clearGlobalLogEntryStore", null, 5000);
        assertEquals(0, ((LongValue) client.dispatch("countGlobalLogEntries", null, 5000)).getValue());
    }
}
