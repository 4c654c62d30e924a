/*
 * JAXB request RestartProcess2 is RestartProcess plus an optional noErrorIfStopped flag, with
 * elements in the order name, waitFixedStatus, noErrorIfStopped. Both flags are nullable Booleans,
 * so an omitted element is told apart from an explicit false on the wire.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestartProcess2", propOrder = {"name", "waitFixedStatus", "noErrorIfStopped"})
public class RestartProcess2 {

    protected String name;

    protected Boolean waitFixedStatus;

    protected Boolean noErrorIfStopped;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // A null flag, meaning the element was omitted, is read as false.
    public boolean isWaitFixedStatus() {
        if (waitFixedStatus == null) {
            return false;
        }
        return waitFixedStatus;
    }

    public void setWaitFixedStatus(Boolean value) {
        this.waitFixedStatus = value;
    }

    // Like waitFixedStatus, an omitted noErrorIfStopped reads as false.
    public boolean isNoErrorIfStopped() {
        if (noErrorIfStopped == null) {
            return false;
        }
        return noErrorIfStopped;
    }

    public void setNoErrorIfStopped(Boolean value) {
        this.noErrorIfStopped = value;
    }
}
