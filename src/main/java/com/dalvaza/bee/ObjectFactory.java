package com.dalvaza.bee;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package. Each element factory pairs a QName in the "jexa:com.dalvaza.bee"
 * namespace with its class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.dalvaza.bee
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JavaRuntimeServlet }
     *
     */
    public JavaRuntimeServlet createJavaRuntimeServlet() {
        return new JavaRuntimeServlet();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link JavaRuntimeServlet }{@code >}
     *
     */
    @XmlElementDecl(namespace = "jexa:com.dalvaza.bee", name = "JavaRuntimeServlet")
    public JAXBElement<JavaRuntimeServlet> createGetStatus(JavaRuntimeServlet value) {
        // A null scope makes this a global element. The static QName is set at class load, before
        // any call can reach here.
        return new JAXBElement<JavaRuntimeServlet>(_JavaRuntimeServlet_QNAME, JavaRuntimeServlet.class, null, value);
    }

    /**
     * Must keep the same namespace and local name as the annotation above it.
     */
    private final static QName _JavaRuntimeServlet_QNAME = new QName("jexa:com.dalvaza.bee", "JavaRuntimeServlet");

    /**
     * Create an instance of {@link WarDescriptor }
     *
     */
    public WarDescriptor createWarDescriptor() {
        return new WarDescriptor();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WarDescriptor }{@code >}
     *
     */
    @XmlElementDecl(namespace = "jexa:com.dalvaza.bee", name = "WarDescriptor")
    public JAXBElement<WarDescriptor> createWarDescriptor(WarDescriptor value) {
        return new JAXBElement<WarDescriptor>(_WarDescriptor_QNAME, WarDescriptor.class, null, value);
    }

    private final static QName _WarDescriptor_QNAME = new QName("jexa:com.dalvaza.bee", "WarDescriptor");

    /**
     * Create an instance of {@link DirectoryLoader }
     *
     */
    public DirectoryLoader createDirectoryLoader() {
        return new DirectoryLoader();
    }

    @XmlElementDecl(namespace = "jexa:com.dalvaza.bee", name = "DirectoryLoader")
    public JAXBElement<DirectoryLoader> createDirectoryLoader(DirectoryLoader value) {
        return new JAXBElement<DirectoryLoader>(_DirectoryLoader_QNAME, DirectoryLoader.class, null, value);
    }

    private final static QName _DirectoryLoader_QNAME = new QName("jexa:com.dalvaza.bee", "DirectoryLoader");

}
