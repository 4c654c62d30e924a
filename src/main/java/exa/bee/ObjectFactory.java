package exa.bee;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _PurgeLog_QNAME = new QName("exa:exa.bee", "PurgeLog");
    private final static QName _RotateLog_QNAME = new QName("exa:exa.bee", "RotateLog");
    private final static QName _RotateLogIfSize_QNAME = new QName("exa:exa.bee", "RotateLogIfSize");
    private final static QName _SetLogLevel_QNAME = new QName("exa:exa.bee", "SetLogLevel");
    private final static QName _SetLoggerLogLevel_QNAME = new QName("exa:exa.bee", "SetLoggerLogLevel");
    private final static QName _StringArrayValue_QNAME = new QName("exa:exa.bee", "StringArrayValue");
    private final static QName _StringValue_QNAME = new QName("exa:exa.bee", "StringValue");

    public ObjectFactory() {
    }

    public PurgeLog createPurgeLog() {
        return new PurgeLog();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "PurgeLog")
    public JAXBElement<PurgeLog> createPurgeLog(PurgeLog value) {
        return new JAXBElement<PurgeLog>(_PurgeLog_QNAME, PurgeLog.class, null, value);
    }

    public RotateLog createRotateLog() {
        return new RotateLog();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "RotateLog")
    public JAXBElement<RotateLog> createRotateLog(RotateLog value) {
        return new JAXBElement<RotateLog>(_RotateLog_QNAME, RotateLog.class, null, value);
    }

    public RotateLogIfSize createRotateLogIfSize() {
        return new RotateLogIfSize();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "RotateLogIfSize")
    public JAXBElement<RotateLogIfSize> createRotateLogIfSize(RotateLogIfSize value) {
        return new JAXBElement<RotateLogIfSize>(_RotateLogIfSize_QNAME, RotateLogIfSize.class, null, value);
    }

    public SetLogLevel createSetLogLevel() {
        return new SetLogLevel();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "SetLogLevel")
    public JAXBElement<SetLogLevel> createSetLogLevel(SetLogLevel value) {
        return new JAXBElement<SetLogLevel>(_SetLogLevel_QNAME, SetLogLevel.class, null, value);
    }

    public SetLoggerLogLevel createSetLoggerLogLevel() {
        return new SetLoggerLogLevel();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "SetLoggerLogLevel")
    public JAXBElement<SetLoggerLogLevel> createSetLoggerLogLevel(SetLoggerLogLevel value) {
        return new JAXBElement<SetLoggerLogLevel>(_SetLoggerLogLevel_QNAME, SetLoggerLogLevel.class, null, value);
    }

    public StringArrayValue createStringArrayValue() {
        return new StringArrayValue();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "StringArrayValue")
    public JAXBElement<StringArrayValue> createStringArrayValue(StringArrayValue value) {
        return new JAXBElement<StringArrayValue>(_StringArrayValue_QNAME, StringArrayValue.class, null, value);
    }

    public StringValue createStringValue() {
        return new StringValue();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "StringValue")
    public JAXBElement<StringValue> createStringValue(StringValue value) {
        return new JAXBElement<StringValue>(_StringValue_QNAME, StringValue.class, null, value);
    }

}
