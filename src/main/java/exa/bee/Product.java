/*
 * Binds a named product that holds a list of BeeHost elements: the name is an attribute and the
 * hosts are children. DirectoryExtract collects Product objects into its own list.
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
@XmlType(name = "Product", propOrder = {"beeHost"})
public class Product {

    @XmlAttribute(name = "name")
    public String name;

    @XmlElement(name = "BeeHost")
    public List<BeeHost> beeHost = new ArrayList<BeeHost>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Product withName(String value) {
        setName(value);
        return this;
    }

    // Recreates the list when the public field has been nulled, so both withBeeHost overloads can
    // append without checks.
    public List<BeeHost> getBeeHost() {
        if (beeHost == null) {
            beeHost = new ArrayList<BeeHost>();
        }
        return this.beeHost;
    }

    // A call with no arguments leaves the list as it was and still returns this.
    public Product withBeeHost(BeeHost... values) {
        for (BeeHost value : values) {
            getBeeHost().add(value);
        }
        return this;
    }

    public Product withBeeHost(java.util.Collection<BeeHost> values) {
        getBeeHost().addAll(values);
        return this;
    }
}
