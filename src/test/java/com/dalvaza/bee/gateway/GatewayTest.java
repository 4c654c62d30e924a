package com.dalvaza.bee.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.bee.Queen;
import com.dalvaza.bee.Startable;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The gateway pages of a bee process whose default server has option gateway, basic authentication and serves /java. */
public class GatewayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private int port;
    private Startable main;
    private int status;

    /**
     * Each test gets a new server on a new port, stopped in stop().
     */
    @Before
    public void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), ("<beegistry><key name='processName'>main</key><key name='hostname'>localhost</key>"
            + "<key name='installName'>default</key>"
            + "<key name='mainjava'><DirectoryLoader xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='javaRuntime'><JavaRuntimeServlet xmlns='jexa:com.dalvaza.bee'/></key>"
            + "<key name='DIRECTORY'><DirectoryExtract xmlns='exa:exa.bee'><Product name='p'>"
            + "<BeeHost name='localhost' install='*'><BeeProcess name='main'>"
            + "<BeeServer name='default' protocol='http' port='" + port + "' options='gateway/basicAuthLogin=admin/basicAuthPassword=secret'>"
            + "<BeeService name='/java' beeKey='javaRuntime'/></BeeServer>"
            + "</BeeProcess></BeeHost></Product></DirectoryExtract></key></beegistry>").getBytes(StandardCharsets.UTF_8));
        Queen.loadConfiguration(f.toURI().toString(), "", null);
        main = (Startable) Queen.getKey("mainjava");
        main.start();
    }

    @After
    public void stop() {
        main.stop();
    }

    private String get(String path) throws Exception {
        return get(path, "admin:secret");
    }

    /**
     * With a null login no Authorization header is sent.
     */
    private String get(String path, String login) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (login != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
        status = c.getResponseCode();
        // Error answers carry their body on getErrorStream, which may be null. An empty body then
        // reads as "".
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void homeRendersTheRootLinksOfTheServer() throws Exception {
        String page = get("/home");
        assertEquals(200, status);
        assertTrue(page, page.contains("<a href=\"/java\">/java</a>"));
        // index.html links the stylesheet that /resources serves.
        assertTrue(get("/index.html").contains("/resources/home.css"));
        assertTrue(get("/resources/home.css").contains(".tile"));
        // a path that no service owns falls back to the home page
        assertTrue(get("/nothing/here").contains("<a href=\"/java\">"));
    }

    @Test
    public void servicesListsThisProcessAndItsDebugPages() throws Exception {
        String page = get("/services");
        assertEquals(200, status);
        // The row gives host, install and process name as the directory declares them.
        assertTrue(page, page.contains("<td>localhost</td><td>*</td><td>main</td>"));
        // Debug page links are absolute URLs on this server's port.
        assertTrue(page, page.contains("http://localhost:" + port + "/java/GetStacks"));
    }

    @Test
    public void onlyTheWhiteListedPathsAnswerWithoutTheLogin() throws Exception {
        get("/home", null);
        assertEquals(401, status);
        get("/java/Ping", "admin:wrong");
        assertEquals(401, status);
        assertTrue(get("/java/Ping").contains("<value>started</value>"));
        get("/command/x", null);
        assertEquals(200, status);
    }
}
