/*
 * Binds a key and a value as XML attributes of one element. It has no child elements, so its empty
 * propOrder imposes no order.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValue", propOrder = {})
public class KeyValue {

    // The field is public and bound by field access, so a direct assignment and setKey have the
    // same effect. A null attribute is left out of the XML.
    @XmlAttribute(name = "key")
    public String key;

    @XmlAttribute(name = "value")
    public String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public KeyValue withKey(String value) {
        setKey(value);
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public KeyValue withValue(String value) {
        setValue(value);
        return this;
    }
}
