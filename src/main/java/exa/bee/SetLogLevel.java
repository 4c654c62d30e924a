/*
 * Carries one required log level string as an XML element named level; withLevel sets it and
 * returns the same object, so calls can be chained.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetLogLevel", propOrder = {"level"})
public class SetLogLevel {

    @XmlElement(required = true)
    protected String level;

    public String getLevel() {
        return level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public SetLogLevel withLevel(String value) {
        setLevel(value);
        return this;
    }
}
