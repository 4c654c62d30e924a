/*
 * Has the same two flags, in the same order and with the same false default, as ListAllProcesses,
 * but is bound to its own XML type name, so the two are told apart by element name; it has plain
 * setters only, no chaining methods.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListAllProcessesText", propOrder = {"waitFixedStatus", "includeKen"})
public class ListAllProcessesText {

    protected Boolean waitFixedStatus;

    protected Boolean includeKen;

    public boolean isWaitFixedStatus() {
        if (waitFixedStatus == null) {
            return false;
        }
        return waitFixedStatus;
    }

    public void setWaitFixedStatus(Boolean value) {
        this.waitFixedStatus = value;
    }

    public boolean isIncludeKen() {
        if (includeKen == null) {
            return false;
        }
        return includeKen;
    }

    public void setIncludeKen(Boolean value) {
        this.includeKen = value;
    }
}
