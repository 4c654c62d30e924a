/*
 * Tests Queen both as process launcher and as the API over the global beegistry. Three tests start
 * com.dalvaza.bee.Queen in a child JVM with command-line options and a run directory in the
 * temporary folder, then check its exit code, merged output and the log files it writes there. The
 * others call Queen and GlobalBeegistry in this JVM: loading files, setting, listing, resolving
 * and deleting keys, and notifying a listener. They share one registry, each under its own key
 * prefix.
 */
package com.dalvaza.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exa.bee.SetLogLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the given key elements in a beegistry root and writes them to a fresh temporary file.
     */
    private File config(String keys) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("<beegistry>" + keys + "</beegistry>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Starts Queen in its own JVM, as bin/run does, with its run directory in tmp. */
    private Process startQueen(String... args) throws Exception {
        // The child uses this JVM's java binary, class path and library path, with Queen as main
        // class.
        List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"), "com.dalvaza.bee.Queen"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // NGRUNDIR points the child's run directory at the temporary folder, where the tests then
        // find p/log.
        pb.environment().put("NGRUNDIR", tmp.getRoot().getPath());
        return pb.start();
    }

    /** Runs Queen to its end; returns its exit code, its output in out[0]. */
    private int runQueen(String[] out, String... args) throws Exception {
        Process p = startQueen(args);
        // Output is read to its end before waitFor, so the child never blocks on a full pipe.
        out[0] = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    private static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Gives the status code followed by the body when it is 200, the code alone otherwise, so
        // an empty answer reads as "204".
        return c.getResponseCode() + (c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
    }

    @Test
    public void startedProcessServesRotatesItsLogAndStopsOnRequest() throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The file has no processName; the command line sets it to p, matching the BeeProcess
        // entry, and turns on logToRunDir.
        File conf = config("<key name='hostname'>localhost</key>"
            + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='java'><JavaRuntimeServlet xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'><BeeHost name='localhost' install='*'>"
            + "<BeeProcess name='p'><BeeServer name='default' protocol='http' port='" + port + "'><BeeService name='/java' beeKey='java'/>"
            + "<BeeService name='/log4e' beeKey='log4e' type='java_bee' schemaName='com.dalvaza.bee.services.Log4EService'/>"
            + "</BeeServer></BeeProcess></BeeHost></Product></DirectoryExtract></key>");
        Process p = startQueen("--key", "processName", "p", "--key", "logToRunDir", "true", "--configuration", conf.toURI().toString());
        String base = "http://localhost:" + port;
        // Up to 200 tries 100 ms apart while the child's server refuses connections; an answer
        // without started fails at once.
        for (int i = 0; i < 200; i++) {
            try {
                assertTrue(get(base + "/java/Ping").contains("<value>started</value>"));
                break;
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        assertEquals("204", get(base + "/log4e/rotateLog"));
        // After rotation the p directory holds the live log and one copy named log, a dot, four
        // digits and five dash-separated digit pairs.
        String[] files = new File(tmp.getRoot(), "p").list();
        java.util.Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("log", files[0]);
        assertTrue(files[1], files[1].matches("log\\.\\d{4}(-\\d\\d){5}"));
        // StopRuntime answers stopped, then the child exits with 0.
        assertTrue(get(base + "/java/StopRuntime").contains("<value>stopped</value>"));
        assertEquals(0, p.waitFor());
    }

    @Test
    public void startLoadsConfigurationLogsToRunDirAndStopsWithoutMain() throws Exception {
        // With no mainjava key the child logs a fatal line and exits with 1.
        File conf = config("<key name='log4e.LEVEL'>info</key>");
        String[] out = new String[1];
        int rc = runQueen(out, "--key", "processName", "p", "--key", "logToRunDir", "true",
            "--configuration", conf.toURI().toString());
        assertEquals(out[0], 1, rc);
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "p/log").toPath()), StandardCharsets.UTF_8);
        // The start line names the architecture x86_64 where Java reports amd64, and the kernel
        // pattern makes this test expect Linux.
        assertTrue(log, log.matches("(?s).*\\[info\\] \\[main\\] \\[bee\\] Process \\d+ starting on .* architecture: "
            + System.getProperty("os.arch").replace("amd64", "x86_64") + " ; kernel: \"Linux .*"));
        assertTrue(log, log.contains("Loading root config file: " + conf.toURI()));
        assertTrue(log, log.contains("[fatal] [main] [bee] Main key not found"));
    }

    @Test
    public void unknownOptionIsRefused() throws Exception {
        String[] out = new String[1];
        // An unknown option ends Queen with 1 and a message naming it.
        assertEquals(1, runQueen(out, "--bogus"));
        assertTrue(out[0], out[0].contains("Unrecognized option : --bogus"));
    }

    @Test
    public void configurationHoldsStringsAndJaxbObjects() throws Exception {
        // The blanks around main are dropped on load, and the element in the exa:exa.bee namespace
        // becomes a SetLogLevel object.
        File conf = config("<key name='name'> main </key><key name='level'>"
            + "<SetLogLevel xmlns='exa:exa.bee'><level>debug</level></SetLogLevel></key>");
        // The prefix qt puts the keys under qt., as in qt.name.
        Queen.loadConfiguration(conf.toURI().toString(), "qt", null);
        assertEquals("main", Queen.getKey("qt.name"));
        assertEquals("debug", ((SetLogLevel) Queen.getKey("qt.level")).getLevel());
        try {
            // An element in the unknown namespace urn:other is refused with an
            // IllegalArgumentException naming it.
            Queen.loadConfiguration(config("<key name='x'><Unknown xmlns='urn:other'/></key>").toURI().toString(), "", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("urn:other"));
        }
    }

    @Test
    public void keysListResolveAndNullMeansAbsent() throws Exception {
        Queen.setKey("lt.a", "1");
        Queen.setKey("lt.b.c", "2");
        Queen.setKey("lt.obj", Integer.valueOf(3));
        Queen.setKey("ltx", "no");
        // Keys count as under lt only at a dot, so ltx is left out; with both flags true names are
        // relative to lt and include the deeper b.c.
        assertEquals(Arrays.asList("a", "b.c", "obj"), Queen.listKeys("lt", true, true));
        // With both flags false names are full and lt.b.c, one level deeper, is left out.
        assertEquals(Arrays.asList("lt.a", "lt.obj"), Queen.listKeys("lt", false, false));
        // Only String values are listed, so the Integer under lt.obj is skipped.
        assertEquals(Arrays.asList("1", "2"), Queen.<String>listValues("lt", true, String.class));
        // Each ${key} is replaced by that key's value.
        assertEquals("x=1/2", GlobalBeegistry.instance().resolveValue("x=${lt.a}/${lt.b.c}"));
        try {
            GlobalBeegistry.instance().resolveValue("${lt.none}");
            fail();
        } catch (KeyNotFoundException e) {
            // expected
        }
        // Setting null makes the key absent, so the default comes back.
        Queen.setKey("lt.a", null);
        assertEquals("dflt", Queen.getKey("lt.a", "dflt"));
        // Deleting lt removes the keys below it too, but not ltx.
        Queen.delKey("lt");
        assertTrue(Queen.listKeys("lt", true, true).isEmpty());
        assertEquals("no", Queen.getKey("ltx"));
    }

    /**
     * Counts the change notifications it receives.
     */
    static class Counter extends BeegistryObject {
        int heard;

        @Override
        public void onPostBeegistryChange() {
            heard++;
        }
    }

    @Test
    public void listenerHearsItsKeyAndTheKeysUnderIt() {
        Counter c = new Counter();
        c.setRefBeegistry(GlobalBeegistry.instance());
        c.startListening("cl");
        // A change below cl reaches the listener of cl, a change to clx does not, and deleting cl
        // is heard once for its whole subtree.
        Queen.setKey("cl.sub.key", "v");
        assertEquals(1, c.heard);
        Queen.setKey("clx", "v");
        assertEquals(1, c.heard);
        Queen.delKey("cl");
        assertEquals(2, c.heard);
        c.stopListening("cl");
        // After stopListening a change to cl itself is not counted.
        Queen.setKey("cl", "v");
        assertEquals(2, c.heard);
        assertFalse(GlobalBeegistry.instance().hasKey("cl.sub.key"));
    }
}
