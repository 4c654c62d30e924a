/*
 * JAXB request StartProcess names a process and an optional waitFixedStatus flag. It is the only
 * request here with a fluent withName setter.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartProcess", propOrder = {"name", "waitFixedStatus"})
public class StartProcess {

    protected String name;

    protected Boolean waitFixedStatus;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Sets the name and returns this, so a request can be built in one expression.
    public StartProcess withName(String value) {
        setName(value);
        return this;
    }

    // A null flag, from an omitted element, reads as false.
    public boolean isWaitFixedStatus() {
        if (waitFixedStatus == null) {
            return false;
        }
        return waitFixedStatus;
    }

    public void setWaitFixedStatus(Boolean value) {
        this.waitFixedStatus = value;
    }
}
