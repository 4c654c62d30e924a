/*
 * JAXB-bound server record inside BeeProcess, holding BeeService children. It has five attributes:
 * name, protocol and options as strings, port and startRank as ints. Each property has a getter, a
 * setter and a with method that returns this for chaining; the getter of beeService recreates the
 * list if the field was set to null.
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
@XmlType(name = "BeeServer", propOrder = {"beeService"})
public class BeeServer {

    @XmlAttribute(name = "name")
    public String name;

    @XmlAttribute(name = "protocol")
    public String protocol;

    // A primitive int: when the attribute is absent the field stays 0, so a missing port cannot be
    // told from port 0, and marshalling always writes it.
    @XmlAttribute(name = "port")
    public int port;

    @XmlAttribute(name = "options")
    public String options;

    // Also primitive, so an absent startRank reads as 0.
    @XmlAttribute(name = "startRank")
    public int startRank;

    @XmlElement(name = "BeeService")
    public List<BeeService> beeService = new ArrayList<BeeService>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BeeServer withName(String value) {
        setName(value);
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String value) {
        this.protocol = value;
    }

    public BeeServer withProtocol(String value) {
        setProtocol(value);
        return this;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public BeeServer withPort(int value) {
        setPort(value);
        return this;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String value) {
        this.options = value;
    }

    public BeeServer withOptions(String value) {
        setOptions(value);
        return this;
    }

    public int getStartRank() {
        return startRank;
    }

    public void setStartRank(int value) {
        this.startRank = value;
    }

    public BeeServer withStartRank(int value) {
        setStartRank(value);
        return this;
    }

    public List<BeeService> getBeeService() {
        // Brings back an empty list after the field was set to null, and returns the live list
        // rather than a copy.
        if (beeService == null) {
            beeService = new ArrayList<BeeService>();
        }
        return this.beeService;
    }

    public BeeServer withBeeService(BeeService... values) {
        // Appends each value in order, nulls included.
        for (BeeService value : values) {
            getBeeService().add(value);
        }
        return this;
    }

    public BeeServer withBeeService(java.util.Collection<BeeService> values) {
        // Adds to the existing services rather than replacing them; a null collection throws
        // NullPointerException.
        getBeeService().addAll(values);
        return this;
    }
}
