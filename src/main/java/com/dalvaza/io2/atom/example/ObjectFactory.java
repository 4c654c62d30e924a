/*
 * Lets JAXB create a LoggingStreamWarehouse and wrap one as the root element
 * LoggingStreamWarehouse of its example namespace, so a configuration can name this warehouse by
 * its element.
 */
package com.dalvaza.io2.atom.example;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the configuration element of the example stream warehouse (namespace jexa:com.dalvaza.io2.atom.example).
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _LoggingStreamWarehouse_QNAME = new QName("jexa:com.dalvaza.io2.atom.example", "LoggingStreamWarehouse");

    public ObjectFactory() {
    }

    public LoggingStreamWarehouse createLoggingStreamWarehouse() {
        return new LoggingStreamWarehouse();
    }

    @XmlElementDecl(namespace = "jexa:com.dalvaza.io2.atom.example", name = "LoggingStreamWarehouse")
    public JAXBElement<LoggingStreamWarehouse> createLoggingStreamWarehouse(LoggingStreamWarehouse value) {
        // A null scope makes the element global, and the QName decides the element name written on
        // marshalling.
        return new JAXBElement<LoggingStreamWarehouse>(_LoggingStreamWarehouse_QNAME, LoggingStreamWarehouse.class, null, value);
    }

}
