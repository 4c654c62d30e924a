/*
 * Runs, inside this JVM, a DirectoryLoader configured from a generated beegistry file and checks
 * DirectoryRPC and ShareClient against it. Class setup picks a free port for the main process,
 * starts a listener for a second process that accepts connections but never replies, writes a
 * directory describing both processes, loads it with Queen and starts the loader. Teardown stops
 * the loader, its DIRECTORY listening and the silent listener. All tests share that one server and
 * differ by service path: /log4e, /share or /silent.
 */
package com.dalvaza.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.bee.services.Log4EService;
import com.dalvaza.ds.share2.command.CommitSession;
import com.dalvaza.ds.share2.command.Files;
import com.dalvaza.ds.share2.command.Ls;
import com.dalvaza.ds.share2.http.ShareClient;

import exa.bee.SetLogLevel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DirectoryRPC and ShareClient against a DirectoryLoader of this JVM serving /log4e (bee) and /share (FLIS). */
public class DirectoryRPCTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static DirectoryLoader main;
    private static String shareUrl;
    /** A server of another process that takes connections and never answers. */
    private static ServerSocket silent;

    @BeforeClass
    public static void serve() throws Exception {
        int port;
        // A free port is found by binding port 0 and releasing it at once, so the loader can bind
        // it later.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        silent = new ServerSocket(0);
        Thread accepter = new Thread(() -> {
            try {
                // Accepted sockets stay referenced in the list and are never answered, so a client
                // waits for a reply; the loop ends when stop closes the server socket and accept
                // throws.
                for (List<Socket> open = new ArrayList<>();;) {
                    open.add(silent.accept());
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so the accepting thread does not keep the JVM running.
        accepter.setDaemon(true);
        accepter.start();
        File conf = tmp.newFile();
        // The configuration gives the main process the loader under mainjava and a ShareFLIS
        // service rooted in a fresh temporary folder. Its directory has process main serving
        // /log4e and /share on the chosen port, and process other serving /silent as SOAP on the
        // silent listener's port.
        java.nio.file.Files.write(conf.toPath(), ("<beegistry><key name='processName'>main</key><key name='hostname'>localhost</key>"
            + "<key name='installName'>default</key><key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='share'><ShareFLIS xmlns='jexa:com.dalvaza.ds.share2.http' rootUrl='" + tmp.newFolder().getAbsolutePath() + "'/></key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'><BeeHost name='localhost' install='*'>"
            + "<BeeProcess name='main'><BeeServer name='default' protocol='http' port='" + port + "'>"
            + "<BeeService name='/log4e' beeKey='log4e' type='java_bee' schemaName='com.dalvaza.bee.services.Log4EService'/>"
            + "<BeeService name='/share' beeKey='share' type='flis' schemaName='com.dalvaza.ds.share2.http.ShareFLIS'/>"
            + "</BeeServer></BeeProcess><BeeProcess name='other'><BeeServer name='default' protocol='http' port='" + silent.getLocalPort() + "'>"
            + "<BeeService name='/silent' type='soap' schemaName='exa.bee.DirectoryService'/>"
            + "</BeeServer></BeeProcess></BeeHost></Product></DirectoryExtract></key></beegistry>").getBytes(StandardCharsets.UTF_8));
        Queen.loadConfiguration(conf.toURI().toString(), "", null);
        // The Log4EService instance is placed under log4e, the beeKey that /log4e names, before
        // the loader starts.
        Queen.setKey("log4e", new Log4EService());
        main = (DirectoryLoader) Queen.getKey("mainjava");
        main.start();
        shareUrl = "http://localhost:" + port + "/share";
    }

    @AfterClass
    public static void stop() throws IOException {
        main.stop();
        main.stopListening("DIRECTORY");
        silent.close();
    }

    @Test
    public void dispatchCallsTheBeeService() throws Exception {
        // setLogLevel returns no answer object; its effect is observed through the log4e.LEVEL
        // key.
        assertEquals(null, DirectoryRPC.dispatch("/log4e", "setLogLevel", new SetLogLevel().withLevel("debug"), 0));
        assertEquals("debug", Queen.getKey("log4e.LEVEL"));
    }

    @Test
    public void pushedFilesAreListedByTheFLISService() throws Exception {
        ShareClient client = new ShareClient(shareUrl);
        // Files are written inside a session and listed only after commit; the listing is by
        // session name rpc, and paths come back with a leading slash.
        long session = client.startSession("rpc");
        try (OutputStream out = client.newFile(session, "dir/a.txt")) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(client.commit(session));
        Files files = (Files) DirectoryRPC.dispatch("/share", "ls", new Ls("rpc"), 0);
        assertEquals(Arrays.asList("/dir/a.txt"), files.files);
        // The streamed form yields the same single Files message and then reports no more.
        DirectoryRPC.DirectoryRPCStream stream = DirectoryRPC.dispatchStreamed("/share", "ls", new Ls("rpc"));
        assertTrue(stream.hasNext());
        assertEquals(Arrays.asList("/dir/a.txt"), ((Files) stream.readNext()).files);
        assertFalse(stream.hasNext());
        stream.close();
        try (java.io.InputStream in = client.openFile("rpc", "/dir/a.txt").getResponseBodyAsStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aServiceExceptionComesBackAsTheCause() throws Exception {
        try {
            // Session 42 was never started, so the service throws; the dispatch must surface that
            // exception, message kept, as the cause of a RemoteException.
            DirectoryRPC.dispatch("/share", "commitSession", new CommitSession(42, true), 0);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            assertEquals("Inexistant session : 42", e.getCause().getMessage());
        }
    }

    /** A SOAP service that does not answer: the call gives up after its time-out. */
    @Test(timeout = 30000)
    public void aSoapCallGivesUpAfterItsTimeout() throws Exception {
        long start = System.currentTimeMillis();
        try {
            // Here the last argument is 1000, the call's time-out; since the silent server never
            // answers, the call must fail with an IOException well within the 20 s bound and the
            // test's 30 s limit.
            DirectoryRPC.dispatch("/silent", "getServices", new SetLogLevel().withLevel("info"), 1000);
            fail();
        } catch (IOException e) {
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
    }
}
