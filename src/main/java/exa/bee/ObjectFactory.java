/*
 * Registry that JAXB reads to learn this package's element declarations. Each of the 25 types has
 * two methods: a no-argument method that returns a new instance, and an @XmlElementDecl method
 * that wraps a value in a JAXBElement named in the exa:exa.bee namespace. The wrapping gives a
 * type that has only @XmlType an element name, which the marshaller needs in order to write it as
 * a document root. Each QName constant is paired with one wrapping method. The namespace and local
 * name in the annotation must equal those in the constant, or the JAXBElement would carry a name
 * the registry never declared.
 */
package exa.bee;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Built once when the class loads and shared by every call. The local part equals the simple
     * class name, so a BeeHost wrapped by createBeeHost marshals as a BeeHost element in this
     * namespace.
     */
    private final static QName _BeeHost_QNAME = new QName("exa:exa.bee", "BeeHost");
    private final static QName _BeeProcess_QNAME = new QName("exa:exa.bee", "BeeProcess");
    private final static QName _BeeServer_QNAME = new QName("exa:exa.bee", "BeeServer");
    private final static QName _BeeService_QNAME = new QName("exa:exa.bee", "BeeService");
    private final static QName _BeegistryChangeStatus_QNAME = new QName("exa:exa.bee", "BeegistryChangeStatus");
    private final static QName _DirectoryExtract_QNAME = new QName("exa:exa.bee", "DirectoryExtract");
    private final static QName _GetServices_QNAME = new QName("exa:exa.bee", "GetServices");
    private final static QName _JBeegistryUpdate_QNAME = new QName("exa:exa.bee", "JBeegistryUpdate");
    private final static QName _JBeegistryUpdateEntry_QNAME = new QName("exa:exa.bee", "JBeegistryUpdateEntry");
    private final static QName _KeyValue_QNAME = new QName("exa:exa.bee", "KeyValue");
    private final static QName _LongValue_QNAME = new QName("exa:exa.bee", "LongValue");
    private final static QName _Method_QNAME = new QName("exa:exa.bee", "Method");
    private final static QName _Parameter_QNAME = new QName("exa:exa.bee", "Parameter");
    private final static QName _ProbeValue_QNAME = new QName("exa:exa.bee", "ProbeValue");
    private final static QName _ProbeValueList_QNAME = new QName("exa:exa.bee", "ProbeValueList");
    private final static QName _Product_QNAME = new QName("exa:exa.bee", "Product");
    private final static QName _PurgeLog_QNAME = new QName("exa:exa.bee", "PurgeLog");
    private final static QName _RotateLog_QNAME = new QName("exa:exa.bee", "RotateLog");
    private final static QName _RotateLogIfSize_QNAME = new QName("exa:exa.bee", "RotateLogIfSize");
    private final static QName _Schema_QNAME = new QName("exa:exa.bee", "Schema");
    private final static QName _SchemaList_QNAME = new QName("exa:exa.bee", "SchemaList");
    private final static QName _SetLogLevel_QNAME = new QName("exa:exa.bee", "SetLogLevel");
    private final static QName _SetLoggerLogLevel_QNAME = new QName("exa:exa.bee", "SetLoggerLogLevel");
    private final static QName _StringArrayValue_QNAME = new QName("exa:exa.bee", "StringArrayValue");
    private final static QName _StringValue_QNAME = new QName("exa:exa.bee", "StringValue");

    /**
     * Takes no arguments and the registry keeps no instance state, so any instance produces the
     * same results.
     */
    public ObjectFactory() {
    }

    /**
     * Returns a new, default-constructed BeeHost on each call; nothing is cached or shared between
     * calls.
     */
    public BeeHost createBeeHost() {
        return new BeeHost();
    }

    /**
     * The null third argument is the scope, which JAXBElement treats as global, so the element is
     * declared at top level rather than inside another type.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "BeeHost")
    public JAXBElement<BeeHost> createBeeHost(BeeHost value) {
        return new JAXBElement<BeeHost>(_BeeHost_QNAME, BeeHost.class, null, value);
    }

    public BeeProcess createBeeProcess() {
        return new BeeProcess();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "BeeProcess")
    public JAXBElement<BeeProcess> createBeeProcess(BeeProcess value) {
        return new JAXBElement<BeeProcess>(_BeeProcess_QNAME, BeeProcess.class, null, value);
    }

    public BeeServer createBeeServer() {
        return new BeeServer();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "BeeServer")
    public JAXBElement<BeeServer> createBeeServer(BeeServer value) {
        return new JAXBElement<BeeServer>(_BeeServer_QNAME, BeeServer.class, null, value);
    }

    public BeeService createBeeService() {
        return new BeeService();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "BeeService")
    public JAXBElement<BeeService> createBeeService(BeeService value) {
        return new JAXBElement<BeeService>(_BeeService_QNAME, BeeService.class, null, value);
    }

    public BeegistryChangeStatus createBeegistryChangeStatus() {
        return new BeegistryChangeStatus();
    }

    /**
     * Wrapping a fresh BeegistryChangeStatus yields a BeegistryChangeStatus element whose accepted
     * child reads false, since the wrapped field is a primitive left unset.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "BeegistryChangeStatus")
    public JAXBElement<BeegistryChangeStatus> createBeegistryChangeStatus(BeegistryChangeStatus value) {
        return new JAXBElement<BeegistryChangeStatus>(_BeegistryChangeStatus_QNAME, BeegistryChangeStatus.class, null, value);
    }

    public DirectoryExtract createDirectoryExtract() {
        return new DirectoryExtract();
    }

    /**
     * The wrapped DirectoryExtract is marshalled with its Product children inside the
     * DirectoryExtract element; an empty list gives an element with no children.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "DirectoryExtract")
    public JAXBElement<DirectoryExtract> createDirectoryExtract(DirectoryExtract value) {
        return new JAXBElement<DirectoryExtract>(_DirectoryExtract_QNAME, DirectoryExtract.class, null, value);
    }

    public GetServices createGetServices() {
        return new GetServices();
    }

    /**
     * GetServices has no fields, so wrapping any instance produces an empty GetServices element.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "GetServices")
    public JAXBElement<GetServices> createGetServices(GetServices value) {
        return new JAXBElement<GetServices>(_GetServices_QNAME, GetServices.class, null, value);
    }

    public JBeegistryUpdate createJBeegistryUpdate() {
        return new JBeegistryUpdate();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "JBeegistryUpdate")
    public JAXBElement<JBeegistryUpdate> createJBeegistryUpdate(JBeegistryUpdate value) {
        return new JAXBElement<JBeegistryUpdate>(_JBeegistryUpdate_QNAME, JBeegistryUpdate.class, null, value);
    }

    public JBeegistryUpdateEntry createJBeegistryUpdateEntry() {
        return new JBeegistryUpdateEntry();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "JBeegistryUpdateEntry")
    public JAXBElement<JBeegistryUpdateEntry> createJBeegistryUpdateEntry(JBeegistryUpdateEntry value) {
        return new JAXBElement<JBeegistryUpdateEntry>(_JBeegistryUpdateEntry_QNAME, JBeegistryUpdateEntry.class, null, value);
    }

    public KeyValue createKeyValue() {
        return new KeyValue();
    }

    /**
     * A wrapped KeyValue carries key and value as attributes of the KeyValue element, with no
     * content.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "KeyValue")
    public JAXBElement<KeyValue> createKeyValue(KeyValue value) {
        return new JAXBElement<KeyValue>(_KeyValue_QNAME, KeyValue.class, null, value);
    }

    public LongValue createLongValue() {
        return new LongValue();
    }

    /**
     * A wrapped LongValue always includes its value child, since the long field cannot be absent.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "LongValue")
    public JAXBElement<LongValue> createLongValue(LongValue value) {
        return new JAXBElement<LongValue>(_LongValue_QNAME, LongValue.class, null, value);
    }

    public Method createMethod() {
        return new Method();
    }

    /**
     * Wrapping a Method writes its four attributes on the Method element and each Parameter as a
     * child, in list order.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "Method")
    public JAXBElement<Method> createMethod(Method value) {
        return new JAXBElement<Method>(_Method_QNAME, Method.class, null, value);
    }

    public Parameter createParameter() {
        return new Parameter();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "Parameter")
    public JAXBElement<Parameter> createParameter(Parameter value) {
        return new JAXBElement<Parameter>(_Parameter_QNAME, Parameter.class, null, value);
    }

    public ProbeValue createProbeValue() {
        return new ProbeValue();
    }

    /**
     * The wrapped ProbeValue writes name, value, dst, unit and description in that order, as its
     * propOrder fixes.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "ProbeValue")
    public JAXBElement<ProbeValue> createProbeValue(ProbeValue value) {
        return new JAXBElement<ProbeValue>(_ProbeValue_QNAME, ProbeValue.class, null, value);
    }

    public ProbeValueList createProbeValueList() {
        return new ProbeValueList();
    }

    /**
     * startTime and uptimeSeconds are written before the ProbeValue children, following the
     * propOrder of ProbeValueList.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "ProbeValueList")
    public JAXBElement<ProbeValueList> createProbeValueList(ProbeValueList value) {
        return new JAXBElement<ProbeValueList>(_ProbeValueList_QNAME, ProbeValueList.class, null, value);
    }

    public Product createProduct() {
        return new Product();
    }

    @XmlElementDecl(namespace = "exa:exa.bee", name = "Product")
    public JAXBElement<Product> createProduct(Product value) {
        return new JAXBElement<Product>(_Product_QNAME, Product.class, null, value);
    }

    public PurgeLog createPurgeLog() {
        return new PurgeLog();
    }

    /**
     * Any option left null in the wrapped PurgeLog is omitted from the XML, so a reader sees only
     * the options that were set.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "PurgeLog")
    public JAXBElement<PurgeLog> createPurgeLog(PurgeLog value) {
        return new JAXBElement<PurgeLog>(_PurgeLog_QNAME, PurgeLog.class, null, value);
    }

    public RotateLog createRotateLog() {
        return new RotateLog();
    }

    /**
     * createRotateLog() returns an instance whose two flags are null yet read as true through the
     * is methods.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "RotateLog")
    public JAXBElement<RotateLog> createRotateLog(RotateLog value) {
        return new JAXBElement<RotateLog>(_RotateLog_QNAME, RotateLog.class, null, value);
    }

    public RotateLogIfSize createRotateLogIfSize() {
        return new RotateLogIfSize();
    }

    /**
     * The wrapped value's maxSizeKB is written only when it has been set; getMaxSizeKB reports 0
     * otherwise.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "RotateLogIfSize")
    public JAXBElement<RotateLogIfSize> createRotateLogIfSize(RotateLogIfSize value) {
        return new JAXBElement<RotateLogIfSize>(_RotateLogIfSize_QNAME, RotateLogIfSize.class, null, value);
    }

    public Schema createSchema() {
        return new Schema();
    }

    /**
     * A wrapped Schema writes its name attribute and nests each Method, which in turn nests its
     * Parameter elements.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "Schema")
    public JAXBElement<Schema> createSchema(Schema value) {
        return new JAXBElement<Schema>(_Schema_QNAME, Schema.class, null, value);
    }

    public SchemaList createSchemaList() {
        return new SchemaList();
    }

    /**
     * The whole tree of Schema, Method and Parameter objects under the wrapped list is marshalled
     * in one pass.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "SchemaList")
    public JAXBElement<SchemaList> createSchemaList(SchemaList value) {
        return new JAXBElement<SchemaList>(_SchemaList_QNAME, SchemaList.class, null, value);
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

    /**
     * The SetLoggerLogLevel and SetLogLevel constants differ by only one word, so swapping them
     * would tag one type with the other's element name.
     */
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

    /**
     * Every bound type follows this pattern: a creator plus a wrapping method whose annotation
     * matches its QName constant. A new type needs both for a global element to be declared.
     */
    @XmlElementDecl(namespace = "exa:exa.bee", name = "StringValue")
    public JAXBElement<StringValue> createStringValue(StringValue value) {
        return new JAXBElement<StringValue>(_StringValue_QNAME, StringValue.class, null, value);
    }

}
