package com.dalvaza.bee.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
import java.net.URL;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.Test;

public class PortRegistryTest {
    /** A directory service that lists itself, at /directory with its WSDL at /directory/index.wsdl. */
    @WebService(endpointInterface = "exa.bee.service.DirectoryService", serviceName = "DirectoryServiceService",
            portName = "DirectoryServicePort", targetNamespace = "exa:exa.bee")
    public static class Directory implements DirectoryService {
        int port;

        @Override
        public DirectoryExtract getServices(GetServices parameters) {
            return new DirectoryExtract().withProduct(new Product().withBeeHost(new BeeHost().withName("localhost")
                .withInstall("*").withBeeProcess(new BeeProcess().withName("gateway").withBeeServer(new BeeServer()
                .withName("default").withProtocol("http").withPort(port).withBeeService(new BeeService()
                .withName("/directory").withSchemaName("exa.bee.DirectoryService"))))));
        }
    }

    @Test
    public void portsOfTheGatewaysDirectoryCallTheirService() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Directory directory = new Directory();
        directory.port = http.getAddress().getPort();
        Endpoint endpoint = Endpoint.create(directory);
        endpoint.publish(http.createContext("/directory"));
        http.createContext("/directory/index.wsdl", exchange -> {
            exchange.getResponseHeaders().add("Location", "/directory?wsdl");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        http.start();
        try {
            String gateway = "http://localhost:" + directory.port;
            PortRegistry.initialize(new URL(gateway + "/directory/index.wsdl"), gateway);
            PortRegistry registry = PortRegistry.getInstance();
            assertArrayEquals(new String[] {"/directory"}, registry.listMountPoints(DirectoryService.class));
            DirectoryExtract extract = registry.getPort(DirectoryService.class).getServices(new GetServices());
            assertEquals(directory.port, extract.getProduct().get(0).getBeeHost().get(0).getBeeProcess().get(0)
                    .getBeeServer().get(0).port);
        } finally {
            endpoint.stop();
            http.stop(0);
        }
    }
}
