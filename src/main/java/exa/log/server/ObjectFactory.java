/*
 * JAXB registry for the log server types: it has plain create methods for each type, and
 * JAXBElement factories that wrap a value with its root element name so it can be marshalled as a
 * top-level element.
 */
package exa.log.server;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _AddGlobalLogEntry_QNAME = new QName("exa:exa.log.server", "AddGlobalLogEntry");
    private final static QName _GetGlobalLogs_QNAME = new QName("exa:exa.log.server", "GetGlobalLogs");
    private final static QName _GlobalLogEntry_QNAME = new QName("exa:exa.log.server", "GlobalLogEntry");
    private final static QName _GlobalLogEntryList_QNAME = new QName("exa:exa.log.server", "GlobalLogEntryList");
    private final static QName _GlobalLog_QNAME = new QName("jexa:exa.log.server", "GlobalLog");

    public ObjectFactory() {
    }

    public AddGlobalLogEntry createAddGlobalLogEntry() {
        return new AddGlobalLogEntry();
    }

    /**
     * Null scope makes this a global element declaration, usable as a document root.
     */
    @XmlElementDecl(namespace = "exa:exa.log.server", name = "AddGlobalLogEntry")
    public JAXBElement<AddGlobalLogEntry> createAddGlobalLogEntry(AddGlobalLogEntry value) {
        // Wraps the value with its element name and declared type, which a bare AddGlobalLogEntry
        // does not have because the class has no @XmlRootElement.
        return new JAXBElement<AddGlobalLogEntry>(_AddGlobalLogEntry_QNAME, AddGlobalLogEntry.class, null, value);
    }

    public GetGlobalLogs createGetGlobalLogs() {
        return new GetGlobalLogs();
    }

    @XmlElementDecl(namespace = "exa:exa.log.server", name = "GetGlobalLogs")
    public JAXBElement<GetGlobalLogs> createGetGlobalLogs(GetGlobalLogs value) {
        return new JAXBElement<GetGlobalLogs>(_GetGlobalLogs_QNAME, GetGlobalLogs.class, null, value);
    }

    public GlobalLogEntry createGlobalLogEntry() {
        return new GlobalLogEntry();
    }

    @XmlElementDecl(namespace = "exa:exa.log.server", name = "GlobalLogEntry")
    public JAXBElement<GlobalLogEntry> createGlobalLogEntry(GlobalLogEntry value) {
        // Same wrapping for a single log entry.
        return new JAXBElement<GlobalLogEntry>(_GlobalLogEntry_QNAME, GlobalLogEntry.class, null, value);
    }

    public GlobalLogEntryList createGlobalLogEntryList() {
        return new GlobalLogEntryList();
    }

    @XmlElementDecl(namespace = "exa:exa.log.server", name = "GlobalLogEntryList")
    public JAXBElement<GlobalLogEntryList> createGlobalLogEntryList(GlobalLogEntryList value) {
        // Same wrapping for a list, used when the reply is a whole list of entries.
        return new JAXBElement<GlobalLogEntryList>(_GlobalLogEntryList_QNAME, GlobalLogEntryList.class, null, value);
    }

    public GlobalLog createGlobalLog() {
        return new GlobalLog();
    }

    @XmlElementDecl(namespace = "jexa:exa.log.server", name = "GlobalLog")
    public JAXBElement<GlobalLog> createGlobalLog(GlobalLog value) {
        // The namespace here matches _GlobalLog_QNAME, as the JAXB element factory requires.
        return new JAXBElement<GlobalLog>(_GlobalLog_QNAME, GlobalLog.class, null, value);
    }
}
