/*
 * Binds one update entry as four string elements written in the order type, key, value,
 * serviceGroup. Each field has a getter, a setter, and a with method that calls the setter and
 * returns this for chaining.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JBeegistryUpdateEntry", propOrder = {"type", "key", "value", "serviceGroup"})
public class JBeegistryUpdateEntry {

    // required = true marks the element as mandatory only in a generated schema. The setters still
    // accept null, and a null field is left out when marshalling.
    @XmlElement(required = true)
    protected String type;

    @XmlElement(required = true)
    protected String key;

    @XmlElement(required = true)
    protected String value;

    @XmlElement(required = true)
    protected String serviceGroup;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public JBeegistryUpdateEntry withType(String value) {
        setType(value);
        return this;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public JBeegistryUpdateEntry withKey(String value) {
        setKey(value);
        return this;
    }

    public String getValue() {
        return value;
    }

    // The parameter shares the field's name, so this.value is needed to assign the field rather
    // than the argument.
    public void setValue(String value) {
        this.value = value;
    }

    public JBeegistryUpdateEntry withValue(String value) {
        setValue(value);
        return this;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(String value) {
        this.serviceGroup = value;
    }

    public JBeegistryUpdateEntry withServiceGroup(String value) {
        setServiceGroup(value);
        return this;
    }
}
