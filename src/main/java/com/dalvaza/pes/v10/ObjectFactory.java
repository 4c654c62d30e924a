/*
 * Lets JAXB create the two statistics classes of the package and wraps a WormPESStats as the
 * WormPESStats root element of its namespace.
 */
package com.dalvaza.pes.v10;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _WormPESStats_QNAME = new QName("exa:com.dalvaza.pes.v10", "WormPESStats");

    public ObjectFactory() {
    }

    public WormPESStats createWormPESStats() {
        return new WormPESStats();
    }

    public WormPESProcessorStats createWormPESProcessorStats() {
        return new WormPESProcessorStats();
    }

    /** Static, as SimpleWormPES calls it without an ObjectFactory instance. */
    @XmlElementDecl(namespace = "exa:com.dalvaza.pes.v10", name = "WormPESStats")
    public static JAXBElement<WormPESStats> createWormPESStats(WormPESStats value) {
        // A null scope makes it a global element that marshals with this QName.
        return new JAXBElement<WormPESStats>(_WormPESStats_QNAME, WormPESStats.class, null, value);
    }
}
