/*
 * JAXB request RestartProcess carries a process name and an optional waitFixedStatus flag,
 * serialized in that order; the flag reads as false when absent.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestartProcess", propOrder = {"name", "waitFixedStatus"})
public class RestartProcess {

    protected String name;

    protected Boolean waitFixedStatus;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // An absent waitFixedStatus element leaves the field null, and the getter maps that null to
    // false.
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
