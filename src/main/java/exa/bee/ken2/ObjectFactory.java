/*
 * Registers every root element of the ken2 namespace for JAXB. For each name it keeps a QName
 * constant and two methods: a no-argument create that returns a fresh, empty instance, and a
 * create taking an instance that wraps it in a JAXBElement under that QName. The wrapper lets the
 * instance be marshalled as a document root or recognised when unmarshalling. JAXB finds the
 * element declarations through the @XmlRegistry and @XmlElementDecl annotations, so adding a root
 * element means adding a constant and both methods together.
 */
package exa.bee.ken2;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _GetLogSize_QNAME = new QName("exa:exa.bee.ken2", "GetLogSize");
    private final static QName _GetLogTail_QNAME = new QName("exa:exa.bee.ken2", "GetLogTail");
    private final static QName _GetProcessStatus_QNAME = new QName("exa:exa.bee.ken2", "GetProcessStatus");
    private final static QName _KenProcessDescription_QNAME = new QName("exa:exa.bee.ken2", "KenProcessDescription");
    private final static QName _KenProcessStatus_QNAME = new QName("exa:exa.bee.ken2", "KenProcessStatus");
    private final static QName _KenProcessStatusList_QNAME = new QName("exa:exa.bee.ken2", "KenProcessStatusList");
    private final static QName _KillProcess_QNAME = new QName("exa:exa.bee.ken2", "KillProcess");
    private final static QName _ListAllProcesses_QNAME = new QName("exa:exa.bee.ken2", "ListAllProcesses");
    private final static QName _ListAllProcessesText_QNAME = new QName("exa:exa.bee.ken2", "ListAllProcessesText");
    private final static QName _ListLogFile_QNAME = new QName("exa:exa.bee.ken2", "ListLogFile");
    private final static QName _LoadDescription_QNAME = new QName("exa:exa.bee.ken2", "LoadDescription");
    private final static QName _LogFiles2_QNAME = new QName("exa:exa.bee.ken2", "LogFiles2");
    private final static QName _LogLines_QNAME = new QName("exa:exa.bee.ken2", "LogLines");
    private final static QName _RegisterProcess_QNAME = new QName("exa:exa.bee.ken2", "RegisterProcess");
    private final static QName _RestartProcess_QNAME = new QName("exa:exa.bee.ken2", "RestartProcess");
    /**
     * RestartProcess and RestartProcess2 are separate element names with separate constants, each
     * tied to its own class.
     */
    private final static QName _RestartProcess2_QNAME = new QName("exa:exa.bee.ken2", "RestartProcess2");
    private final static QName _RestartProcessAnswer_QNAME = new QName("exa:exa.bee.ken2", "RestartProcessAnswer");
    private final static QName _SetMonitoringStatus_QNAME = new QName("exa:exa.bee.ken2", "SetMonitoringStatus");
    private final static QName _StartProcess_QNAME = new QName("exa:exa.bee.ken2", "StartProcess");
    private final static QName _StopProcess_QNAME = new QName("exa:exa.bee.ken2", "StopProcess");

    /**
     * JAXB instantiates the registry itself, so it needs this public no-argument constructor.
     */
    public ObjectFactory() {
    }

    /**
     * A fresh GetLogSize has both fields null.
     */
    public GetLogSize createGetLogSize() {
        return new GetLogSize();
    }

    /**
     * The annotation's namespace and name repeat the parts of the QName constant; JAXB reads the
     * annotation, while the method body uses the constant.
     */
    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "GetLogSize")
    public JAXBElement<GetLogSize> createGetLogSize(GetLogSize value) {
        // The third argument, null, marks global scope, so this element is a top-level declaration
        // not tied to an enclosing type.
        return new JAXBElement<GetLogSize>(_GetLogSize_QNAME, GetLogSize.class, null, value);
    }

    /**
     * A fresh GetLogTail reads 0 lines from offset 0 through its getters, since both Long fields
     * start null.
     */
    public GetLogTail createGetLogTail() {
        return new GetLogTail();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "GetLogTail")
    public JAXBElement<GetLogTail> createGetLogTail(GetLogTail value) {
        // GetLogTail carries no @XmlRootElement, so this wrapper supplies its root name.
        return new JAXBElement<GetLogTail>(_GetLogTail_QNAME, GetLogTail.class, null, value);
    }

    /**
     * A fresh GetProcessStatus reads waitFixedStatus as false.
     */
    public GetProcessStatus createGetProcessStatus() {
        return new GetProcessStatus();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "GetProcessStatus")
    public JAXBElement<GetProcessStatus> createGetProcessStatus(GetProcessStatus value) {
        return new JAXBElement<GetProcessStatus>(_GetProcessStatus_QNAME, GetProcessStatus.class, null, value);
    }

    /**
     * A fresh KenProcessDescription has every field null, so its getters return their defaults,
     * such as 1000 for restartDelay and true for isRestart.
     */
    public KenProcessDescription createKenProcessDescription() {
        return new KenProcessDescription();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "KenProcessDescription")
    public JAXBElement<KenProcessDescription> createKenProcessDescription(KenProcessDescription value) {
        // The wrapped description keeps its null fields, so its defaults stay unwritten in the
        // output.
        return new JAXBElement<KenProcessDescription>(_KenProcessDescription_QNAME, KenProcessDescription.class, null, value);
    }

    /**
     * A fresh KenProcessStatus starts with pid, startDate and nbUnexpectedRestarts at 0, which are
     * written even if never set.
     */
    public KenProcessStatus createKenProcessStatus() {
        return new KenProcessStatus();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "KenProcessStatus")
    public JAXBElement<KenProcessStatus> createKenProcessStatus(KenProcessStatus value) {
        return new JAXBElement<KenProcessStatus>(_KenProcessStatus_QNAME, KenProcessStatus.class, null, value);
    }

    /**
     * The list inside a fresh KenProcessStatusList stays null until getKenProcessStatus is first
     * called.
     */
    public KenProcessStatusList createKenProcessStatusList() {
        return new KenProcessStatusList();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "KenProcessStatusList")
    public JAXBElement<KenProcessStatusList> createKenProcessStatusList(KenProcessStatusList value) {
        // Wrapping the list object, not its entries, gives one KenProcessStatusList root holding
        // repeated KenProcessStatus children.
        return new JAXBElement<KenProcessStatusList>(_KenProcessStatusList_QNAME, KenProcessStatusList.class, null, value);
    }

    /**
     * KillProcess and ListLogFile each carry only a name, null in a fresh instance.
     */
    public KillProcess createKillProcess() {
        return new KillProcess();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "KillProcess")
    public JAXBElement<KillProcess> createKillProcess(KillProcess value) {
        return new JAXBElement<KillProcess>(_KillProcess_QNAME, KillProcess.class, null, value);
    }

    /**
     * A fresh ListAllProcesses reads both flags as false; ListAllProcessesText below behaves the
     * same but is wrapped under its own QName.
     */
    public ListAllProcesses createListAllProcesses() {
        return new ListAllProcesses();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "ListAllProcesses")
    public JAXBElement<ListAllProcesses> createListAllProcesses(ListAllProcesses value) {
        // ListAllProcesses and ListAllProcessesText share fields but get distinct root names from
        // their own constants.
        return new JAXBElement<ListAllProcesses>(_ListAllProcesses_QNAME, ListAllProcesses.class, null, value);
    }

    public ListAllProcessesText createListAllProcessesText() {
        return new ListAllProcessesText();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "ListAllProcessesText")
    public JAXBElement<ListAllProcessesText> createListAllProcessesText(ListAllProcessesText value) {
        return new JAXBElement<ListAllProcessesText>(_ListAllProcessesText_QNAME, ListAllProcessesText.class, null, value);
    }

    public ListLogFile createListLogFile() {
        return new ListLogFile();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "ListLogFile")
    public JAXBElement<ListLogFile> createListLogFile(ListLogFile value) {
        return new JAXBElement<ListLogFile>(_ListLogFile_QNAME, ListLogFile.class, null, value);
    }

    /**
     * LoadDescription and LogFiles2 create their lists lazily, so a fresh instance marshals with
     * no child elements.
     */
    public LoadDescription createLoadDescription() {
        return new LoadDescription();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "LoadDescription")
    public JAXBElement<LoadDescription> createLoadDescription(LoadDescription value) {
        // Wrapped as one LoadDescription root, the descriptions appear as its
        // KenProcessDescription children in list order.
        return new JAXBElement<LoadDescription>(_LoadDescription_QNAME, LoadDescription.class, null, value);
    }

    public LogFiles2 createLogFiles2() {
        return new LogFiles2();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "LogFiles2")
    public JAXBElement<LogFiles2> createLogFiles2(LogFiles2 value) {
        return new JAXBElement<LogFiles2>(_LogFiles2_QNAME, LogFiles2.class, null, value);
    }

    /**
     * A fresh LogLines has a null value.
     */
    public LogLines createLogLines() {
        return new LogLines();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "LogLines")
    public JAXBElement<LogLines> createLogLines(LogLines value) {
        return new JAXBElement<LogLines>(_LogLines_QNAME, LogLines.class, null, value);
    }

    /**
     * The remaining pairs, RegisterProcess through StopProcess, follow the same two-method pattern
     * with their matching QName constants.
     */
    public RegisterProcess createRegisterProcess() {
        return new RegisterProcess();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "RegisterProcess")
    public JAXBElement<RegisterProcess> createRegisterProcess(RegisterProcess value) {
        return new JAXBElement<RegisterProcess>(_RegisterProcess_QNAME, RegisterProcess.class, null, value);
    }

    public RestartProcess createRestartProcess() {
        return new RestartProcess();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "RestartProcess")
    public JAXBElement<RestartProcess> createRestartProcess(RestartProcess value) {
        return new JAXBElement<RestartProcess>(_RestartProcess_QNAME, RestartProcess.class, null, value);
    }

    public RestartProcess2 createRestartProcess2() {
        return new RestartProcess2();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "RestartProcess2")
    public JAXBElement<RestartProcess2> createRestartProcess2(RestartProcess2 value) {
        return new JAXBElement<RestartProcess2>(_RestartProcess2_QNAME, RestartProcess2.class, null, value);
    }

    public RestartProcessAnswer createRestartProcessAnswer() {
        return new RestartProcessAnswer();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "RestartProcessAnswer")
    public JAXBElement<RestartProcessAnswer> createRestartProcessAnswer(RestartProcessAnswer value) {
        return new JAXBElement<RestartProcessAnswer>(_RestartProcessAnswer_QNAME, RestartProcessAnswer.class, null, value);
    }

    public SetMonitoringStatus createSetMonitoringStatus() {
        return new SetMonitoringStatus();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "SetMonitoringStatus")
    public JAXBElement<SetMonitoringStatus> createSetMonitoringStatus(SetMonitoringStatus value) {
        return new JAXBElement<SetMonitoringStatus>(_SetMonitoringStatus_QNAME, SetMonitoringStatus.class, null, value);
    }

    public StartProcess createStartProcess() {
        return new StartProcess();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "StartProcess")
    public JAXBElement<StartProcess> createStartProcess(StartProcess value) {
        return new JAXBElement<StartProcess>(_StartProcess_QNAME, StartProcess.class, null, value);
    }

    public StopProcess createStopProcess() {
        return new StopProcess();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.ken2", name = "StopProcess")
    public JAXBElement<StopProcess> createStopProcess(StopProcess value) {
        // Like every wrapper here, the returned element carries the class object, so JAXB knows
        // the declared type even when the value is null.
        return new JAXBElement<StopProcess>(_StopProcess_QNAME, StopProcess.class, null, value);
    }
}
