/*
 * Binds one measured value as five child elements. Callers set the fields only through the with
 * methods, which return this for chaining. Only the name has a getter, because JAXB reads the
 * fields directly.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProbeValue", propOrder = {"name", "value", "dst", "unit", "description"})
public class ProbeValue {

    protected String name;
    // The field is a primitive double, so an unset value is 0.0 and is always written.
    protected double value;
    protected String dst;
    protected String unit;
    protected String description;

    public String getName() {
        return name;
    }

    public ProbeValue withName(String name) {
        this.name = name;
        return this;
    }

    public ProbeValue withValue(double value) {
        this.value = value;
        return this;
    }

    public ProbeValue withDst(String dst) {
        this.dst = dst;
        return this;
    }

    public ProbeValue withUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public ProbeValue withDescription(String description) {
        this.description = description;
        return this;
    }
}
