/*
 * Wraps a single string as a required value element. The no-argument constructor, which JAXB needs
 * to create instances, leaves it null, while the other constructor and withValue set it directly.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringValue", propOrder = {"value"})
public class StringValue {

    @XmlElement(required = true)
    protected String value;

    public StringValue() {
    }

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public StringValue withValue(String value) {
        setValue(value);
        return this;
    }
}
