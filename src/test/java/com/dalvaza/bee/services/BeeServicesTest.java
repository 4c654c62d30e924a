/*
 * Starts the bee services of a test configuration once for the class and calls them over HTTP as a
 * client would. Setup writes a directory where process main serves /log4e, /beegistry, /isAlive
 * and /profiling, copies the environment into the beegistry, links the log4e keys to log4j, loads
 * the file and starts the DirectoryLoader. Tests post XML or pass query parameters and check the
 * HTTP status and the effect on keys, log4j loggers, the not-alive marker file or the profiler.
 * One case runs a nested class as a child JVM.
 */
package com.dalvaza.bee.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.bee.BeeServiceClient;
import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.Queen;
import com.dalvaza.bee.Startable;
import com.dalvaza.bee.log.Log4JConfigurator;
import com.dalvaza.util.NGProfiler;

import exa.bee.BeegistryChangeStatus;
import exa.bee.JBeegistryUpdate;
import exa.bee.JBeegistryUpdateEntry;
import exa.bee.PurgeLog;
import exa.bee.SetLogLevel;
import exa.bee.StringValue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bee services of conf/bee.xml, called over HTTP as the servlets mount them. */
public class BeeServicesTest {
    private static Startable main;
    private static String base;
    private static File notAlive;

    @BeforeClass
    public static void startServices() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://localhost:" + port;
        // createTempFile then delete leaves a unique path with no file behind it, given as
        // notAlivePath; setDown creates it.
        notAlive = File.createTempFile("notalive", "");
        notAlive.delete();
        File conf = File.createTempFile("bee", ".xml");
        // Arguments: public name, beeKey, type and the class name under com.dalvaza.bee.services.
        String svc = "<BeeService name='/%s' beeKey='%s' type='%s' schemaName='com.dalvaza.bee.services.%s'/>";
        Files.write(conf.toPath(), ("<beegistry><key name='processName'>main</key><key name='hostname'>localhost</key>"
            + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='updater'><BeegistryUpdater xmlns='jexa:com.dalvaza.bee.services'/></key>"
            + "<key name='alive'><IsAliveServlet xmlns='jexa:com.dalvaza.bee.services'/></key>"
            + "<key name='profiling'><ProfilingServlet xmlns='jexa:com.dalvaza.bee.services'/></key>"
            + "<key name='notAlivePath'>" + notAlive + "</key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'><BeeHost name='localhost' install='*'>"
            + "<BeeProcess name='main'><BeeServer name='default' protocol='http' port='" + port + "'>"
            + String.format(svc, "log4e", "log4e", "java_bee", "Log4EService")
            + String.format(svc, "beegistry", "updater", "java_bee", "BeegistryUpdater")
            + String.format(svc, "isAlive", "alive", "", "") + String.format(svc, "profiling", "profiling", "", "")
            + "</BeeServer></BeeProcess></BeeHost></Product></DirectoryExtract></key></beegistry>")
            .getBytes(StandardCharsets.UTF_8));
        Queen.globalEnvToBeegistry();
        // The configurator hears changes under log4e, which is how the level keys set below reach
        // log4j loggers.
        GlobalBeegistry.instance().addChangeListener("log4e", new Log4JConfigurator());
        Queen.loadConfiguration(conf.toURI().toString(), "", null);
        main = (Startable) Queen.getKey("mainjava");
        main.start();
    }

    @AfterClass
    public static void stopServices() {
        main.stop();
    }

    private static String call(String path, String xml, int expectedStatus) throws Exception {
        return call(path, "text/xml", xml, expectedStatus);
    }

    /**
     * With a body the request is a POST of that XML, without one a plain GET. The status is
     * asserted before the body is read from the input or error stream; an absent stream gives an
     * empty string.
     */
    private static String call(String path, String contentType, String xml, int expectedStatus) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (xml != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(path, expectedStatus, c.getResponseCode());
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void logLevelsChangeThroughXmlPostAndGet() throws Exception {
        // An XML body and query parameters reach the same operation, and the root level lands on
        // log4j.
        call("/log4e/setLogLevel", "<SetLogLevel xmlns='exa:exa.bee'><level>debug</level></SetLogLevel>", 204);
        assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
        // A logger level is stored as log4e.bst.one.LEVEL and applied to that logger.
        call("/log4e/setLoggerLogLevel?logger=bst.one&level=error", null, 204);
        assertEquals("error", Queen.getKey("log4e.bst.one.LEVEL"));
        assertEquals(Level.ERROR, Logger.getLogger("bst.one").getLevel());
        call("/log4e/setLogLevel?level=info", null, 204);
        assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
        // A charset parameter in the content type is accepted.
        call("/log4e/setLoggerLogLevel", "text/xml; charset=utf-8",
            "<SetLoggerLogLevel xmlns='exa:exa.bee'><logger>bst.two</logger><level>warn</level></SetLoggerLogLevel>", 204);
        assertEquals("warn", Queen.getKey("log4e.bst.two.LEVEL"));
    }

    @Test
    public void beegistryUpdateAddsObjectsAndDeletesKeys() throws Exception {
        // bst.old exists so the delete entry has something to remove.
        Queen.setKey("bst.old", "x");
        BeeServiceClient client = new BeeServiceClient(base + "/beegistry", BeegistryUpdaterBeeServiceHelper.class);
        // Both entries go in one update: complex_add parses the XML value into a StringValue,
        // delete removes the key.
        BeegistryChangeStatus status = (BeegistryChangeStatus) client.dispatch("jBeegistryUpdate", new JBeegistryUpdate()
            .withJBeegistryUpdateEntry(
                new JBeegistryUpdateEntry().withType("complex_add").withKey("bst.obj")
                    .withValue("<StringValue xmlns='exa:exa.bee'><value>v</value></StringValue>"),
                new JBeegistryUpdateEntry().withType("delete").withKey("bst.old")), 5000);
        assertTrue(status.isAccepted());
        assertEquals("v", ((StringValue) Queen.getKey("bst.obj")).getValue());
        assertEquals(null, Queen.getKey("bst.old", null));
        // A GET with no entries, asking for JSON through output, returns the status serialized
        // with its class name.
        assertEquals("{\"accepted\":true,\"class\":\"exa.bee.BeegistryChangeStatus\"}",
            call("/beegistry/jBeegistryUpdate?output=application/json", null, 200));
        try {
            // An unknown entry type fails in the service and comes back as the RemoteException's
            // cause.
            client.dispatch("jBeegistryUpdate", new JBeegistryUpdate().withJBeegistryUpdateEntry(
                new JBeegistryUpdateEntry().withType("bogus").withKey("k")), 5000);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof RuntimeException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Illegal change entry, type bogus"));
        }
    }

    /** A logger level quieter than the master, added then deleted: the logger's info lines show again in the log. */
    @Test
    public void deletedLoggerLevelGivesBackTheMasterLevel() throws Exception {
        // Runs QuietLogger in its own JVM; its merged output carries the log lines.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"), QuietLogger.class.getName())
            .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(log, 0, p.waitFor());
        assertFalse(log, log.contains("hidden line"));
        assertTrue(log, log.contains("[info] [main] [bst.two] shown line"));
    }

    /** The child JVM of deletedLoggerLevelGivesBackTheMasterLevel: a bee system logging through Log4NG. */
    public static class QuietLogger {
        public static void main(String[] args) {
            // initBeeSystem sets up logging in this fresh JVM before the listener and updater are
            // used.
            Queen.initBeeSystem();
            GlobalBeegistry.instance().addChangeListener("log4e", new Log4JConfigurator());
            BeegistryUpdater updater = new BeegistryUpdater();
            // error is quieter than the master level, so the info line below is dropped.
            updater.jBeegistryUpdate(new JBeegistryUpdate().withJBeegistryUpdateEntry(
                new JBeegistryUpdateEntry().withType("simple_add").withKey("log4e.bst.two.LEVEL").withValue("error")));
            Logger.getLogger("bst.two").info("hidden line");
            // With the key deleted the logger falls back to the master level and the info line
            // below is printed.
            updater.jBeegistryUpdate(new JBeegistryUpdate().withJBeegistryUpdateEntry(
                new JBeegistryUpdateEntry().withType("delete").withKey("log4e.bst.two.LEVEL")));
            Logger.getLogger("bst.two").info("shown line");
        }
    }

    @Test
    public void badInputGivesTheSerializedException() throws Exception {
        // A PurgeLog posted to setLogLevel cannot be cast to the expected request, so the answer
        // is 500 with the exception serialized as XML.
        String body = call("/log4e/setLogLevel", "<PurgeLog xmlns='exa:exa.bee'/>", 500);
        assertTrue(body, body.startsWith("<?xml") && body.contains("<exception class=\"java.lang.ClassCastException\""));
        BeeServiceClient client = new BeeServiceClient(base + "/log4e", Log4EServiceBeeServiceHelper.class);
        // A valid call returns null first.
        assertEquals(null, client.dispatch("setLogLevel", new SetLogLevel().withLevel("info"), 5000));
        try {
            // The same ClassCastException reaches BeeServiceClient as a RemoteException's cause.
            client.dispatch("setLogLevel", new PurgeLog(), 5000);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof ClassCastException);
        }
    }

    @Test
    public void aliveCheckFollowsSetDownAndSetUp() throws Exception {
        // The state is saved and restored in finally, since the test forces it to started through
        // reflection.
        String state = Queen.getProcessState();
        try {
            setProcessState("started");
            assertEquals("Node alive", call("/isAlive", null, 200));
            // setDown creates the marker file, after which the check answers 503; setUp brings
            // back 200 and Node alive.
            call("/isAlive/setDown", null, 200);
            assertTrue(notAlive.exists());
            call("/isAlive", null, 503);
            call("/isAlive/setUp", null, 200);
            assertEquals("Node alive", call("/isAlive", null, 200));
        } finally {
            setProcessState(state);
        }
    }

    private static void setProcessState(String state) throws Exception {
        // processState is a private static field of Queen, set directly so a started state needs
        // no real startup.
        java.lang.reflect.Field f = Queen.class.getDeclaredField("processState");
        f.setAccessible(true);
        f.set(null, state);
    }

    @Test
    public void profilingShowsTheMergedCallTree() throws Exception {
        call("/profiling/Enable", null, 200);
        // inner nests under outer; flat starts inside outer too, with extra arguments, yet the
        // call tree lists it at top level.
        NGProfiler.startTimer("outer");
        NGProfiler.startTimer("inner");
        NGProfiler.stopTimer();
        NGProfiler.startTimer("flat", false, false, 1);
        NGProfiler.stopTimer();
        NGProfiler.stopTimer();
        // After mergeClear the servlet shows the timings while getCallTree(true) is empty, as
        // checked below.
        NGProfiler.mergeClear();
        String tree = call("/profiling/GetProfile?format=calltree", null, 200);
        // In calltree format a child is indented two spaces under its parent, each line giving
        // calls, ms, share and cpu.
        assertTrue(tree, tree.matches("(?s)(flat: 1 calls.*\n)?outer: 1 calls.*\n  inner: 1 calls, [0-9.]+ ms \\([0-9.]+%\\), cpu .*"));
        assertTrue(tree, tree.contains("\nflat: 1 calls") || tree.startsWith("flat: 1 calls"));
        // Stack format writes the path with > between levels.
        assertTrue(call("/profiling/GetProfile?format=stack", null, 200).contains("outer > inner: 1 calls"));
        assertTrue(NGProfiler.getCallTree(true).isEmpty());
        // After Clear and Disable the profiler reports disabled and the profile comes back empty.
        call("/profiling/Clear", null, 200);
        call("/profiling/Disable", null, 200);
        assertFalse(NGProfiler.enabled());
        assertEquals("", call("/profiling/GetProfile?format=calltree", null, 200));
    }
}
