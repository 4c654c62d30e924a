/*
 * JAXB-bound host record: name and install are XML attributes, and each BeeProcess child element
 * becomes an item of beeProcess. The with methods set or append and return this, so calls chain,
 * e.g. new BeeHost().withName(n).withBeeProcess(p1, p2).
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the fields directly, so the getters and setters play no part in
 * marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BeeHost", propOrder = {"beeProcess"})
public class BeeHost {

    @XmlAttribute(name = "name")
    public String name;

    @XmlAttribute(name = "install")
    public String install;

    @XmlElement(name = "BeeProcess")
    public List<BeeProcess> beeProcess = new ArrayList<BeeProcess>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BeeHost withName(String value) {
        setName(value);
        return this;
    }

    public String getInstall() {
        return install;
    }

    public void setInstall(String value) {
        this.install = value;
    }

    public BeeHost withInstall(String value) {
        setInstall(value);
        return this;
    }

    public List<BeeProcess> getBeeProcess() {
        // Recreates the list when the field was set to null; the live list is returned, so
        // additions through it are kept.
        if (beeProcess == null) {
            beeProcess = new ArrayList<BeeProcess>();
        }
        return this.beeProcess;
    }

    public BeeHost withBeeProcess(BeeProcess... values) {
        // Appends; null items are added as they are.
        for (BeeProcess value : values) {
            getBeeProcess().add(value);
        }
        return this;
    }

    public BeeHost withBeeProcess(java.util.Collection<BeeProcess> values) {
        // Appends rather than replaces; a null collection throws NullPointerException.
        getBeeProcess().addAll(values);
        return this;
    }
}
