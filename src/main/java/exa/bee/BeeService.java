/*
 * JAXB-bound service record, the leaf of the BeeHost, BeeProcess, BeeServer tree: it has only
 * attributes, hence the empty propOrder. All attributes are strings except inDirectory, a nullable
 * Boolean whose getter treats absence as true. Every property has a getter, a setter and a with
 * method that returns this for chaining.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With no element content, JAXB writes each BeeService as an element carrying only attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BeeService", propOrder = {})
public class BeeService {

    @XmlAttribute(name = "name")
    public String name;

    @XmlAttribute(name = "beeKey")
    public String beeKey;

    @XmlAttribute(name = "type")
    public String type;

    @XmlAttribute(name = "schemaName")
    public String schemaName;

    @XmlAttribute(name = "options")
    public String options;

    @XmlAttribute(name = "serviceGroup")
    public String serviceGroup;

    // Boxed, so an absent attribute stays null and can be given a default, and marshalling leaves
    // a null attribute out.
    @XmlAttribute(name = "inDirectory")
    public Boolean inDirectory;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BeeService withName(String value) {
        setName(value);
        return this;
    }

    public String getBeeKey() {
        return beeKey;
    }

    public void setBeeKey(String value) {
        this.beeKey = value;
    }

    public BeeService withBeeKey(String value) {
        setBeeKey(value);
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public BeeService withType(String value) {
        setType(value);
        return this;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public BeeService withSchemaName(String value) {
        setSchemaName(value);
        return this;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String value) {
        this.options = value;
    }

    public BeeService withOptions(String value) {
        setOptions(value);
        return this;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(String value) {
        this.serviceGroup = value;
    }

    public BeeService withServiceGroup(String value) {
        setServiceGroup(value);
        return this;
    }

    public boolean isInDirectory() {
        // Absent or null means true: an element without inDirectory gives true, and
        // inDirectory="false" gives false.
        if (inDirectory == null) {
            return true;
        }
        return inDirectory;
    }

    // Accepts null, which restores the default of true and drops the attribute from the output.
    public void setInDirectory(Boolean value) {
        this.inDirectory = value;
    }

    // Takes a primitive, so it always stores a non-null value and the attribute is always written;
    // only setInDirectory(null) returns to the default.
    public BeeService withInDirectory(boolean value) {
        setInDirectory(value);
        return this;
    }
}
