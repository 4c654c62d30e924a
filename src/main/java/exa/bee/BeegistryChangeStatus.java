/*
 * Binds one boolean result to XML. JAXB reads the accepted field directly, and withAccepted sets
 * it and returns the same object for chaining.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BeegistryChangeStatus", propOrder = {"accepted"})
public class BeegistryChangeStatus {

    // The field is primitive, so a fresh instance reads false and the element is always written.
    protected boolean accepted;

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean value) {
        this.accepted = value;
    }

    public BeegistryChangeStatus withAccepted(boolean value) {
        setAccepted(value);
        return this;
    }
}
