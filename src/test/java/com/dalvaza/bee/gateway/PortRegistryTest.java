/*
 * Tests that PortRegistry, in a process whose beegistry has no DIRECTORY, fetches the directory
 * from a gateway's DirectoryService over SOAP with basic authentication and gives client ports for
 * the services it lists. The test publishes a JAX-WS endpoint on a JDK HttpServer bound to
 * loopback behind an admin/admin login, plus a WSDL path redirecting to the endpoint's ?wsdl. A
 * child JVM running WithoutDirectory gets the gateway URL and prints one line that the parent
 * checks.
 */
package com.dalvaza.bee.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import exa.bee.BeeHost;
import exa.bee.BeeProcess;
import exa.bee.BeeServer;
import exa.bee.BeeService;
import exa.bee.DirectoryExtract;
import exa.bee.GetServices;
import exa.bee.Product;
import exa.bee.service.DirectoryService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.Test;

public class PortRegistryTest {
    /** A directory service that lists itself, at /directory with its WSDL at /directory/index.wsdl. */
    @WebService(endpointInterface = "exa.bee.service.DirectoryService", serviceName = "DirectoryServiceService",
            portName = "DirectoryServicePort", targetNamespace = "exa:exa.bee")
    public static class Directory implements DirectoryService {
        /**
         * Set once the HTTP server has its port, so the extract points back at this same server.
         */
        int port;

        @Override
        public DirectoryExtract getServices(GetServices parameters) {
            // One product, host, gateway process and http server, listing /directory as the
            // DirectoryService.
            return new DirectoryExtract().withProduct(new Product().withBeeHost(new BeeHost().withName("localhost")
                .withInstall("*").withBeeProcess(new BeeProcess().withName("gateway").withBeeServer(new BeeServer()
                .withName("default").withProtocol("http").withPort(port).withBeeService(new BeeService()
                .withName("/directory").withSchemaName("exa.bee.DirectoryService"))))));
        }
    }

    /** A process without DIRECTORY gets its directory, then its ports, from a gateway that asks for a login. */
    @Test
    public void portsOfTheGatewaysDirectoryCallTheirService() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Directory directory = new Directory();
        directory.port = http.getAddress().getPort();
        Endpoint endpoint = Endpoint.create(directory);
        // Realm gateway; only user admin with password admin passes.
        com.sun.net.httpserver.BasicAuthenticator login = new com.sun.net.httpserver.BasicAuthenticator("gateway") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("admin") && password.equals("admin");
            }
        };
        // The endpoint is published on this context, so SOAP calls to /directory need the login
        // too.
        HttpContext soap = http.createContext("/directory");
        soap.setAuthenticator(login);
        endpoint.publish(soap);
        // The WSDL path answers 302 with no body to /directory?wsdl, the endpoint's own WSDL, also
        // behind the login.
        http.createContext("/directory/index.wsdl", exchange -> {
            exchange.getResponseHeaders().add("Location", "/directory?wsdl");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }).setAuthenticator(login);
        http.start();
        try {
            // Same java binary, class path and library path; the gateway URL is the only argument.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
                WithoutDirectory.class.getName(), "http://localhost:" + directory.port)
                .redirectErrorStream(true).start();
            // Output is read to its end before waitFor.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 0, p.waitFor());
            // Expected line: initialize returned true, DirectoryService is mounted at /directory,
            // and the call reached the server whose port it reports.
            assertTrue(out, out.endsWith("true [/directory] " + directory.port + "\n"));
        } finally {
            // Stopped in finally, so the port is freed even when the child fails.
            endpoint.stop();
            http.stop(0);
        }
    }

    /** The child JVM of portsOfTheGatewaysDirectoryCallTheirService, whose beegistry has no DIRECTORY. */
    public static class WithoutDirectory {
        public static void main(String[] args) throws Exception {
            // Initialized from the gateway URL with the login the authenticator checks.
            boolean initialized = PortRegistry.initialize(args[0], "admin", "admin");
            PortRegistry registry = PortRegistry.getInstance();
            DirectoryExtract extract = registry.getPort(DirectoryService.class).getServices(new GetServices());
            System.out.println(initialized + " " + Arrays.toString(registry.listMountPoints(DirectoryService.class)) + " "
                + extract.getProduct().get(0).getBeeHost().get(0).getBeeProcess().get(0).getBeeServer().get(0).port);
        }
    }
}
