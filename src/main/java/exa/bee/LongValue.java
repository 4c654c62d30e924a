/*
 * Wraps a single long as the value element. The field is primitive, so an unset instance holds 0
 * and the element is still written.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LongValue", propOrder = {"value"})
public class LongValue {

    protected long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public LongValue withValue(long value) {
        setValue(value);
        return this;
    }
}
