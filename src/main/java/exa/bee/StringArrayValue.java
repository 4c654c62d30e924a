/*
 * Holds a list of strings, each wrapped in a StringValue and written as a repeated StringValue
 * element. The list is created on first access, and callers change it in place through the live
 * list the getter returns.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringArrayValue", propOrder = {"stringValue"})
public class StringArrayValue {

    @XmlElement(name = "StringValue")
    protected List<StringValue> stringValue;

    public List<StringValue> getStringValue() {
        if (stringValue == null) {
            stringValue = new ArrayList<StringValue>();
        }
        return this.stringValue;
    }

    // With no arguments the loop never runs, so the list stays null; a null array throws.
    public StringArrayValue withStringValue(StringValue... values) {
        for (StringValue value : values) {
            getStringValue().add(value);
        }
        return this;
    }

    public StringArrayValue withStringValue(java.util.Collection<StringValue> values) {
        getStringValue().addAll(values);
        return this;
    }
}
