/*
 * Describes one parameter by four string attributes, name, type, description and defaultValue,
 * with no child elements. Each has a getter, a setter, and a with method that sets it and returns
 * this.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter", propOrder = {})
public class Parameter {

    // Public, so both JAXB and callers may write it directly; a null name is simply left out of
    // the element.
    @XmlAttribute(name = "name")
    public String name;

    @XmlAttribute(name = "type")
    public String type;

    @XmlAttribute(name = "description")
    public String description;

    // Kept as text whatever the type attribute says; nothing here parses it or checks it against
    // type.
    @XmlAttribute(name = "defaultValue")
    public String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Parameter withName(String value) {
        setName(value);
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Parameter withType(String value) {
        setType(value);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Parameter withDescription(String value) {
        setDescription(value);
        return this;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public Parameter withDefaultValue(String value) {
        setDefaultValue(value);
        return this;
    }
}
