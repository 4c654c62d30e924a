/*
 * Stand-in for the gateway's directory service, which is not in this tree: a JAX-WS endpoint of
 * exa.bee.service.DirectoryService at /directory that answers getServices with the DIRECTORY of a bee
 * configuration. Its WSDL is also at /directory/index.wsdl, where PortRegistry reads it. Run from the
 * checkout, built first:
 *     bin/run stubs/DirectoryServiceStub.java <configuration url> <port>
 */
import com.dalvaza.bee.Directory;
import com.dalvaza.bee.Queen;
import com.sun.net.httpserver.HttpServer;

import exa.bee.DirectoryExtract;
import exa.bee.GetServices;
import exa.bee.service.DirectoryService;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "exa.bee.service.DirectoryService", serviceName = "DirectoryServiceService",
        portName = "DirectoryServicePort", targetNamespace = "exa:exa.bee")
public class DirectoryServiceStub implements DirectoryService {
    private final DirectoryExtract extract;

    public DirectoryServiceStub(DirectoryExtract extract) {
        this.extract = extract;
    }

    @Override
    public DirectoryExtract getServices(GetServices parameters) {
        return extract;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("DirectoryServiceStub <configuration url> <port>");
            System.exit(1);
        }
        Queen.loadConfiguration(args[0], "", null);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        Endpoint.create(new DirectoryServiceStub(Directory.getExtract())).publish(server.createContext("/directory"));
        server.createContext("/directory/index.wsdl", exchange -> {
            exchange.getResponseHeaders().add("Location", "/directory?wsdl");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Directory service on http://localhost:" + args[1] + "/directory");
    }
}
