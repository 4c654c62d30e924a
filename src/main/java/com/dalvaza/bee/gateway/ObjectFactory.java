package com.dalvaza.bee.gateway;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package. Both servlets are declared in the "jexa:com.dalvaza.bee.gateway"
 * namespace.
 */
@XmlRegistry
public class ObjectFactory {
    private final static QName _DirectoryGatewayServlet_QNAME = new QName("jexa:com.dalvaza.bee.gateway", "DirectoryGatewayServlet");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dalvaza.bee.gateway
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DirectoryGatewayServlet }
     * 
     */
    public DirectoryGatewayServlet createDirectoryGatewayServlet() {
        return new DirectoryGatewayServlet();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DirectoryGatewayServlet }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.gateway", name = "DirectoryGatewayServlet")
    public JAXBElement<DirectoryGatewayServlet> createGetStatus(final DirectoryGatewayServlet value) {
        return new JAXBElement<DirectoryGatewayServlet>(_DirectoryGatewayServlet_QNAME,
            DirectoryGatewayServlet.class,
            null, value);
    }

    private final static QName _FileServerServlet_QNAME = new QName("jexa:com.dalvaza.bee.gateway", "FileServerServlet");

    public FileServerServlet createFileServerServlet() {
        return new FileServerServlet();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FileServerServlet }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.gateway", name = "FileServerServlet")
    public JAXBElement<FileServerServlet> createGetStatus(final FileServerServlet value) {
        return new JAXBElement<FileServerServlet>(_FileServerServlet_QNAME,
            FileServerServlet.class,
            null, value);
    }
}
