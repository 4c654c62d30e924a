/*
 * Builds a document/literal SOAP request from a JAXB object, sends it through a connection from
 * the factory, and unmarshals the first element of the reply body back into a Java object. The
 * package of the input's class picks both the element namespace and the JAXB context, and that one
 * context is used for both directions. SOAPRelay is an inner class, so every relay shares its
 * handler's factory and holds only its own URL. The per-call timeout is honoured only when the
 * factory is an HttpClientSOAPConnectionFactory.
 */
package com.dalvaza.soap;

import com.dalvaza.xml.JAXBHelper;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

/** Calls document/literal SOAP services with JAXB objects. */
public class SOAPHandler {
    private final SOAPConnectionFactory factory;

    public SOAPHandler(SOAPConnectionFactory factory) {
        this.factory = factory;
    }

    /** The SOAP endpoint of one service. */
    public class SOAPRelay {
        private final String url;

        public SOAPRelay(String url) {
            this.url = url;
        }

        /**
         * Sends the input (or an empty element named after the method) in the body and gives
         * back the object of the answer's body, read with the JAXB context of the input's package.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Object call(String method, Object input, int timeout) throws JAXBException, SOAPException {
            SOAPMessage request = MessageFactory.newInstance().createMessage();
            // pkg stays null for a null input. That later makes call skip the reply and return
            // null.
            String pkg = input == null ? null : input.getClass().getPackage().getName();
            if (input == null) {
                // An unqualified element named after the method, e.g. method "ping" gives an empty
                // ping element.
                request.getSOAPBody().addBodyElement(new QName("", method));
            } else {
                // The namespace is "exa:" plus the package and the local name is the simple class
                // name, e.g. class a.b.Query becomes {exa:a.b}Query.
                QName name = new QName("exa:" + pkg, input.getClass().getSimpleName());
                // Wrapping the input in a JAXBElement lets classes without a root-element
                // annotation be marshalled under the built name.
                JAXBHelper.getJAXBContext(pkg).createMarshaller()
                        .marshal(new JAXBElement(name, input.getClass(), input), request.getSOAPBody());
            }
            // The method name in quotes; HttpClientSOAPConnectionFactory copies the first value
            // into the HTTP header.
            request.getMimeHeaders().addHeader("SOAPAction", "\"" + method + "\"");
            // Fixes headers and content before the connection writes the message out.
            request.saveChanges();
            // Only the httpclient factory has a createConnection that takes a timeout; any other
            // factory gets the plain call.
            SOAPConnection connection = factory instanceof HttpClientSOAPConnectionFactory
                    ? ((HttpClientSOAPConnectionFactory) factory).createConnection(timeout) : factory.createConnection();
            try {
                SOAPBody body = connection.call(request, url).getSOAPBody();
                // A fault becomes a SOAPException that carries only the fault string.
                if (body.hasFault()) {
                    throw new SOAPException(body.getFault().getFaultString());
                }
                // Text nodes such as whitespace are skipped. The first element child is the answer
                // and any later ones are ignored.
                for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE && pkg != null) {
                        Object ret = JAXBHelper.getJAXBContext(pkg).createUnmarshaller().unmarshal(n);
                        // Unmarshalling may give a JAXBElement for types without a root
                        // annotation; its value is returned, so callers get the plain object.
                        return ret instanceof JAXBElement ? ((JAXBElement) ret).getValue() : ret;
                    }
                }
                // Reached when the body has no element child or the input was null.
                return null;
            } finally {
                // Runs on every path, faults included.
                connection.close();
            }
        }
    }
}
