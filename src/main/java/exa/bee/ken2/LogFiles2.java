/*
 * Lists strings as repeated StringValue elements, in the same shape as StringArrayValue but under
 * its own XML type name; the list is created lazily and changed through the getter.
 */
package exa.bee.ken2;

import exa.bee.StringValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogFiles2", propOrder = {"stringValue"})
public class LogFiles2 {

    @XmlElement(name = "StringValue")
    protected List<StringValue> stringValue;

    public List<StringValue> getStringValue() {
        if (stringValue == null) {
            stringValue = new ArrayList<StringValue>();
        }
        return this.stringValue;
    }

    // Appends all given values; a null collection throws NullPointerException.
    public LogFiles2 withStringValue(java.util.Collection<StringValue> values) {
        getStringValue().addAll(values);
        return this;
    }
}
