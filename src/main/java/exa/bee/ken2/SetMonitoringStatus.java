/*
 * JAXB request SetMonitoringStatus names a process and an optional enabled flag.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetMonitoringStatus", propOrder = {"name", "enabled"})
public class SetMonitoringStatus {

    protected String name;

    protected Boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // The default differs from the other flags here: a missing enabled element reads as true, not
    // false.
    public boolean isEnabled() {
        if (enabled == null) {
            return true;
        }
        return enabled;
    }

    public void setEnabled(Boolean value) {
        this.enabled = value;
    }
}
