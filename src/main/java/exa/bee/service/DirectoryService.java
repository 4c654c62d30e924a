/*
 * JAX-WS client interface for the directory service. Its one operation sends a GetServices element
 * and receives a DirectoryExtract element. With the BARE parameter style, each element is the
 * whole SOAP body and is not wrapped.
 */
package exa.bee.service;

import exa.bee.DirectoryExtract;
import exa.bee.GetServices;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/** The directory service of the gateway (JAX-WS client port). */
@WebService(name = "DirectoryService", targetNamespace = "exa:exa.bee")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({exa.bee.ObjectFactory.class})
public interface DirectoryService {

    // The request and reply element names and namespace must match the WSDL, or the call fails to
    // bind.
    @WebMethod
    @WebResult(name = "DirectoryExtract", targetNamespace = "exa:exa.bee", partName = "parameters")
    public DirectoryExtract getServices(
        @WebParam(name = "GetServices", targetNamespace = "exa:exa.bee", partName = "parameters")
        GetServices parameters);
}
