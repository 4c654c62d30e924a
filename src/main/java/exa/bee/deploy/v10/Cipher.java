/*
 * Names one cipher suite in a name attribute rather than a child element, hence the empty
 * propOrder; withName sets it and returns this for chaining.
 */
package exa.bee.deploy.v10;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Cipher", propOrder = {})
public class Cipher {

    @XmlAttribute(name = "name")
    public String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Cipher withName(String value) {
        setName(value);
        return this;
    }
}
