/*
 * Holds log text as a single optional element named value, taken from the field name; withValue
 * sets it and returns this for chaining.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogLines", propOrder = {"value"})
public class LogLines {

    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LogLines withValue(String value) {
        setValue(value);
        return this;
    }
}
