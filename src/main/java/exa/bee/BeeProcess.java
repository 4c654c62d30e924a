/*
 * JAXB-bound process record between BeeHost and BeeServer: name is an attribute, and its BeeServer
 * child elements fill beeServer. propOrder names only that element, since attributes are not
 * ordered.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BeeProcess", propOrder = {"beeServer"})
public class BeeProcess {

    @XmlAttribute(name = "name")
    public String name;

    @XmlElement(name = "BeeServer")
    public List<BeeServer> beeServer = new ArrayList<BeeServer>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BeeProcess withName(String value) {
        setName(value);
        return this;
    }

    public List<BeeServer> getBeeServer() {
        // Restores an empty list when the field was set to null, and returns the live list so that
        // additions are kept.
        if (beeServer == null) {
            beeServer = new ArrayList<BeeServer>();
        }
        return this.beeServer;
    }

    public BeeProcess withBeeServer(BeeServer... values) {
        // Each value is appended in argument order, nulls included.
        for (BeeServer value : values) {
            getBeeServer().add(value);
        }
        return this;
    }

    public BeeProcess withBeeServer(java.util.Collection<BeeServer> values) {
        // Appends to the existing items; a null collection throws NullPointerException.
        getBeeServer().addAll(values);
        return this;
    }
}
