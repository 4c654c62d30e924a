/*
 * JAXB wrapper for a sequence of GlobalLogEntry elements, exposed as a live list.
 */
package exa.log.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GlobalLogEntryList", propOrder = {"globalLogEntry"})
public class GlobalLogEntryList {

    // Each item is written as its own GlobalLogEntry element; the list starts empty, never null.
    @XmlElement(name = "GlobalLogEntry")
    protected List<GlobalLogEntry> globalLogEntry = new ArrayList<GlobalLogEntry>();

    // Returns the live list, not a copy: callers add entries to it directly, and there is no
    // setter.
    public List<GlobalLogEntry> getGlobalLogEntry() {
        return globalLogEntry;
    }
}
