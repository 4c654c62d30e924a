/*
 * JAX-WS service class that builds the directory service client from a WSDL location and a service
 * name, and hands out typed ports.
 */
package exa.bee.service;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/** The gateway's directory service, from its WSDL (JAX-WS client). */
@WebServiceClient(name = "DirectoryServiceService", targetNamespace = "exa:exa.bee")
public class DirectoryServiceService extends Service {

    public DirectoryServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "DirectoryServicePort")
    public DirectoryService getDirectoryServicePort() {
        // The port QName must match the port declared in the WSDL; each call returns a new proxy
        // that implements DirectoryService.
        return super.getPort(new QName("exa:exa.bee", "DirectoryServicePort"), DirectoryService.class);
    }
}
