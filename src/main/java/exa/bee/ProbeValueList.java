/*
 * Binds a start time and an uptime with an ordered list of ProbeValue entries. The setters and
 * getProbeValue give callers the same access that JAXB has through the public fields.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** The probes of a process; util.ProbesHelper fills its fields directly. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProbeValueList", propOrder = {"startTime", "uptimeSeconds", "probeValue"})
public class ProbeValueList {

    // Both longs are primitive, so each is 0 until set and is always written. The uptime has no
    // getter, only the field.
    public long startTime;
    public long uptimeSeconds;
    @XmlElement(name = "ProbeValue")
    public List<ProbeValue> probeValue = new ArrayList<ProbeValue>();

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUptimeSeconds(long uptimeSeconds) {
        this.uptimeSeconds = uptimeSeconds;
    }

    public List<ProbeValue> getProbeValue() {
        if (probeValue == null) {
            probeValue = new ArrayList<ProbeValue>();
        }
        return this.probeValue;
    }
}
