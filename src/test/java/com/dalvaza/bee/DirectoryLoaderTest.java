/*
 * Tests directory-driven startup: each test writes a beegistry XML file, loads it with
 * Queen.loadConfiguration, then reads objects back by key and drives them. The DIRECTORY key holds
 * a DirectoryExtract of hosts, processes, servers and services, and the processName, hostname and
 * installName keys say which entry describes this JVM. The mainjava key is a DirectoryLoader used
 * as a Startable: starting it serves the matching process's services, or fails when none matches.
 */
package com.dalvaza.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exa.bee.BeeHost;
import exa.bee.BeeProcess;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Loads a configuration like conf/bee.xml whose directory holds the given hosts. */
    private void configure(String hosts) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("<beegistry><key name='processName'>main</key><key name='hostname'>localhost</key>"
            + "<key name='installName'>default</key>"
            + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='javaRuntime'><JavaRuntimeServlet xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'>" + hosts
            + "</Product></DirectoryExtract></key></beegistry>").getBytes(StandardCharsets.UTF_8));
        // Loaded with an empty prefix, the keys are read back under their plain names such as
        // mainjava and DIRECTORY.
        Queen.loadConfiguration(f.toURI().toString(), "", null);
    }

    @Test
    public void startServesTheMountedServlet() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the loader's
        // HTTP server can bind that number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The host takes any install and its process matches processName main, so this JVM serves
        // /java from the javaRuntime key.
        configure("<BeeHost name='localhost' install='*'><BeeProcess name='main'>"
            + "<BeeServer name='default' protocol='http' port='" + port + "'><BeeService name='/java' beeKey='javaRuntime'/>"
            + "</BeeServer></BeeProcess></BeeHost>");
        Startable main = (Startable) Queen.getKey("mainjava");
        main.start();
        // stop sits in finally so the port is released even when the assertion fails.
        try (InputStream in = new URL("http://localhost:" + port + "/java/Ping").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<value>started</value>"));
        } finally {
            main.stop();
        }
        // The URL matches the entry's protocol, host, port and service name, and is still given
        // after the server stopped.
        assertEquals("http://localhost:" + port + "/java", Directory.getServiceUrlByPublicName("/java"));
    }

    @Test
    public void thisProcessIsFoundByHostInstallAndWildcards() throws Exception {
        // The first host has another name and the second another install, so only the third
        // matches hostname localhost and installName default; its indexer process differs from
        // main, leaving the wildcard.
        configure("<BeeHost name='127.0.0.2' install='*'><BeeProcess name='main'/></BeeHost>"
            + "<BeeHost name='localhost' install='other'><BeeProcess name='main'/></BeeHost>"
            + "<BeeHost name='localhost' install='default'><BeeProcess name='indexer'/><BeeProcess name='*'/></BeeHost>");
        Directory.normalize();
        BeeProcess mine = Directory.getMyProcess();
        assertEquals("main", mine.getName());
        // A wildcard host name still needs the install to match: other differs from installName
        // default, a wildcard install does not.
        assertFalse(Directory.isMine(new BeeHost().withName("*").withInstall("other")));
        assertTrue(Directory.isMine(new BeeHost().withName("*").withInstall("*")));
    }

    @Test
    public void startFailsWhenThisProcessIsNotInTheDirectory() throws Exception {
        // Only an indexer process is listed, so nothing matches processName main.
        configure("<BeeHost name='localhost' install='*'><BeeProcess name='indexer'/></BeeHost>");
        try {
            ((Startable) Queen.getKey("mainjava")).start();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not find a BeeProcess node matching current process"));
        }
    }
}
