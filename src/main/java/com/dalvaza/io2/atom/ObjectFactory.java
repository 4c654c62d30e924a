/*
 * JAXB registry for the Build and Compact messages. It gives a plain constructor for each type and
 * a method that wraps a value in a JAXBElement under its element name in the
 * exa:com.dalvaza.io2.atom namespace.
 */
package com.dalvaza.io2.atom;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the messages of the stream warehouse service (namespace exa:com.dalvaza.io2.atom).
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Build_QNAME = new QName("exa:com.dalvaza.io2.atom", "Build");
    private final static QName _Compact_QNAME = new QName("exa:com.dalvaza.io2.atom", "Compact");

    public ObjectFactory() {
    }

    public Build createBuild() {
        return new Build();
    }

    @XmlElementDecl(namespace = "exa:com.dalvaza.io2.atom", name = "Build")
    public JAXBElement<Build> createBuild(Build value) {
        // The null scope declares Build as a global element, not one local to another type.
        return new JAXBElement<Build>(_Build_QNAME, Build.class, null, value);
    }

    public Compact createCompact() {
        return new Compact();
    }

    @XmlElementDecl(namespace = "exa:com.dalvaza.io2.atom", name = "Compact")
    public JAXBElement<Compact> createCompact(Compact value) {
        return new JAXBElement<Compact>(_Compact_QNAME, Compact.class, null, value);
    }

}
