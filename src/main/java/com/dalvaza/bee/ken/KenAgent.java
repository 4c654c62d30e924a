/*
 * Supervises a set of child processes described by KenProcessDescription entries, keeping one
 * description and one lazily created KenProcessMonitor per process name. start() reads the agent's
 * own name, pid and run directory from GlobalBeegistry, then loads descriptions from the
 * registered KenProvider through loadDescription, which diffs them against the current set, stops
 * and kills changed processes and starts new or newly autostart ones. The per-process commands
 * resolve a monitor through getMonitor and delegate to it, while stop() stops every process,
 * waits, and then kills any that remain. Most public methods synchronize on the agent, so
 * description reloads and per-process commands run one at a time.
 */
package com.dalvaza.bee.ken;

import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.KeyNotFoundException;
import com.dalvaza.bee.Startable;

import exa.bee.KeyValue;
import exa.bee.LongValue;
import exa.bee.StringValue;
import exa.bee.ken2.GetLogSize;
import exa.bee.ken2.GetLogTail;
import exa.bee.ken2.GetProcessStatus;
import exa.bee.ken2.KenProcessDescription;
import exa.bee.ken2.KenProcessStatus;
import exa.bee.ken2.KenProcessStatusList;
import exa.bee.ken2.KillProcess;
import exa.bee.ken2.ListAllProcesses;
import exa.bee.ken2.ListAllProcessesText;
import exa.bee.ken2.ListLogFile;
import exa.bee.ken2.LoadDescription;
import exa.bee.ken2.LogFiles2;
import exa.bee.ken2.LogLines;
import exa.bee.ken2.RegisterProcess;
import exa.bee.ken2.RestartProcess;
import exa.bee.ken2.RestartProcess2;
import exa.bee.ken2.RestartProcessAnswer;
import exa.bee.ken2.SetMonitoringStatus;
import exa.bee.ken2.StartProcess;
import exa.bee.ken2.StopProcess;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public final class KenAgent implements Startable {

    @Override
    public synchronized void start() {
        try {
            name = (String) GlobalBeegistry.instance().get("processName");
            pid = com.dalvaza.util.system.Process.getPid();
            startDate = System.currentTimeMillis();

            String runDir = (String) GlobalBeegistry.instance().get("runDir");
            kenDir = new File(runDir);
            kenDir.mkdirs();
        } catch (KeyNotFoundException e) {
            throw new RuntimeException(e);
        }
        try {
            reloadDescription();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void stop() {
        lg.debug("KenAgent: processing: Stop");
        stopAllProcesses();
        // Check all processes are stopped
        KenProcessStatusList list = listAllProcesses(new ListAllProcesses() //
                .withWaitFixedStatus(true));
        for (KenProcessStatus status : list.getKenProcessStatus()) {
            if (!State.CODE_STOPPED.equals(status.getStatus())) {
                lg.info("Process " + status.getName() + " not stopped after Stop command (" + status.getStatus()
                        + ")");
            }
        }
        killAllProcesses();
        // Check all processes are stopped
        list = listAllProcesses(new ListAllProcesses() //
                .withWaitFixedStatus(true));
        for (KenProcessStatus status : list.getKenProcessStatus()) {
            if (!State.CODE_STOPPED.equals(status.getStatus())) {
                lg.info("Process " + status.getName() + " not stopped after Stop command (" + status.getStatus()
                        + ")");
            }
        }
    }

    /**
     * The monitor is looked up synchronously, so an unknown name still throws to the caller, but
     * the start itself runs on a new thread and this method returns without waiting. An exception
     * inside that thread is wrapped and ends only that thread, so the caller never sees it, even
     * when waitFixedStatus is requested.
     */
    public synchronized void startProcess(final StartProcess message) throws KenProcessNotFoundException {
        final KenProcessMonitor m = getMonitor(message.getName());
        final Thread start = new Thread() {
            @Override
            public void run() {
                try {
                    m.startProcess(message.isWaitFixedStatus());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // FIXME : why not call directly startProcess ?
        start.start();

    }

    public synchronized void restartProcess(RestartProcess message) throws KenProcessNotRunningException,
            KenProcessRunningException, KenProcessNotFoundException {
        KenProcessMonitor m = getMonitor(message.getName());
        m.restartProcess(message.isWaitFixedStatus());
    }

    /**
     * Same as the other overload, but forwards the message's noErrorIfStopped flag and returns the
     * monitor's answer.
     */
    public synchronized RestartProcessAnswer restartProcess(final RestartProcess2 message)
            throws KenProcessNotRunningException, KenProcessRunningException, KenProcessNotFoundException {
        KenProcessMonitor m = getMonitor(message.getName());
        return m.restartProcess(message.isWaitFixedStatus(), message.isNoErrorIfStopped());
    }

    public synchronized void stopProcess(StopProcess message) throws KenProcessNotFoundException,
            KenProcessNotRunningException {
        KenProcessMonitor m = getMonitor(message.getName());
        m.stopProcess();
    }

    public synchronized void killProcess(KillProcess message) throws KenProcessNotFoundException,
            KenProcessNotRunningException {
        KenProcessMonitor m = getMonitor(message.getName());
        m.killProcess();
    }

    /**
     * Every known monitor is asked to stop. A process that is not running is skipped silently, and
     * any other failure is logged so the remaining processes are still stopped.
     */
    public synchronized void stopAllProcesses() {
        lg.debug("KenAgent: processing: StopAllProcesses");

        for (KenProcessMonitor m : processMonitor.values()) {
            try {
                m.stopProcess();
            } catch (KenProcessNotRunningException e) {
                // if a process is not running, we just skip
            } catch (Throwable t) {
                lg.warn(t);
            }
        }
    }

    /**
     * Monitors already in the stopped state are skipped, and each other one is killed. Monitors
     * that were never created through getMonitor are not visited here.
     */
    public synchronized void killAllProcesses() {
        lg.debug("KenAgent: processing: KillAllProcesses");

        for (KenProcessMonitor m : processMonitor.values()) {
            if (m.status.state == State.CODE_STOPPED) {
                continue;
            }
            m.killProcess();
        }
    }

    /**
     * The name is checked against the descriptions, not the monitors, and a duplicate throws. No
     * monitor is created until the name is first used, and the next loadDescription replaces the
     * whole description map, so an entry registered here and absent from the next load is dropped.
     */
    public synchronized void registerProcess(RegisterProcess message) throws KenProcessAlreadyRegisteredException {
        lg.debug("KenAgent: processing: " + message);
        if (processDescriptions.containsKey(message.getName())) {
            throw new KenProcessAlreadyRegisteredException(message.getName());
        }
        ((Map) processDescriptions).put(message.getName(), message);
    }

    /**
     * Applies a new full description list in a fixed order: resolve placeholders, compute what to
     * stop and start, stop, kill leftovers, swap in the descriptions, then start. Stopping
     * everything before the swap means no running process is left under a description it was not
     * started with.
     */
    public synchronized void loadDescription(LoadDescription message) throws KenProcessNotRunningException,
            KenProcessNotFoundException {
        lg.info("Inspecting process description list");

        final Map<String, KenProcessDescription> newDescriptions = new HashMap<String, KenProcessDescription>();
        for (KenProcessDescription ksd : message.getKenProcessDescription()) {
            // Resolve process info in the new version
            try {
                // Values are resolved in place on the message's own objects, so needRestart later
                // compares resolved old values with resolved new ones. A missing key aborts the
                // whole load before anything is stopped.
                expandSV(ksd.getArgs().getStringValue());
                expandKV(ksd.getEnvPrepend().getKeyValue());
                expandKV(ksd.getEnvOverride().getKeyValue());
                expandKV(ksd.getEnvAppend().getKeyValue());
            } catch (KeyNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Finally add it to the map
            newDescriptions.put(ksd.getName(), ksd);
        }

        final Map<String, KenProcessDescription> toStop = new HashMap<String, KenProcessDescription>();
        final Map<String, KenProcessDescription> toStart = new HashMap<String, KenProcessDescription>();

        // First step : stop all modified processes
        for (Map.Entry<String, KenProcessDescription> item : processDescriptions.entrySet()) {
            // we can't do anything with ourselves
            if (item.getKey().equals(name)) {
                continue;
            }
            final KenProcessDescription newVersion;
            newVersion = newDescriptions.get(item.getKey());
            // If the process is still there compare its description
            if (newVersion != null && !needRestart(item.getValue(), newVersion)) {
                continue;
            }
            // The process has changed we must restart it if it's running
            if (processMonitor.containsKey(item.getKey())) {
                // A monitor exists only for names already used, so a process never touched through
                // getMonitor is treated as not running and is not stopped. A changed process that
                // is stopped or dead is not put in toStart by this block; example: old and new
                // both autostart, new args, currently stopped, so it stays stopped. A description
                // removed from the list is stopped but not restarted, because newVersion is null.
                KenProcessStatus status = processMonitor.get(item.getKey()).getProcessStatus(true);
                // a dead process (killed, or failed) has nothing to stop
                if (!State.CODE_STOPPED.equals(status.getStatus()) && !State.CODE_DEAD.equals(status.getStatus())) {
                    toStop.put(item.getKey(), item.getValue());
                    if (newVersion != null) {
                        toStart.put(item.getKey(), newDescriptions.get(item.getKey()));
                    }
                }
            }
            /*
             * And finally, if the description changed and the new one is autostart (but
             * not the old one), we must start it
             */
            if (!item.getValue().isAutoStart() && newVersion != null && newVersion.isAutoStart()) {
                toStart.put(item.getKey(), newVersion);
            }
        }

        // Second step : Start any new process, with autostart on
        for (Map.Entry<String, KenProcessDescription> item : newDescriptions.entrySet()) {
            // we can't do anything with ourselves
            if (item.getKey().equals(name)) {
                continue;
            }
            // Only names absent from the old map count as new here; existing names reach toStart
            // only through the first loop.
            if (item.getValue().isAutoStart() && !processDescriptions.containsKey(item.getKey())) {
                toStart.put(item.getKey(), item.getValue());
            }
        }

        // Stop all processes that changed
        lg.info("" + toStop.size() + " processes to stop");
        // Stops are issued for every scheduled process before any kill, so each process gets a
        // chance to shut down on its own first.
        for (Map.Entry<String, KenProcessDescription> item : toStop.entrySet()) {
            lg.info("Stopping process " + item.getKey());
            getMonitor(item.getKey()).stopProcess();
        }

        // Finally kill all any process which is still started (never kill
        // before)
        for (Map.Entry<String, KenProcessDescription> item : toStop.entrySet()) {
            // The status is read with waiting enabled, so a process still shutting down is given
            // time before it is killed. If it is still not stopped after the kill, the load aborts
            // with an exception before the descriptions are replaced, leaving the old map in
            // place.
            KenProcessStatus status = processMonitor.get(item.getKey()).getProcessStatus(true);
            if (!State.CODE_STOPPED.equals(status.getStatus())) {
                lg.info("Killing process " + item.getKey());
                processMonitor.get(item.getKey()).killProcess();
                status = processMonitor.get(item.getKey()).getProcessStatus(true);
                if (!State.CODE_STOPPED.equals(status.getStatus())) {
                    throw new RuntimeException("Process not stopped : " + item.getKey());
                }
            }
        }

        lg.info("Updating process descriptions");
        // All process are stopped, if the info changed, override
        processDescriptions.clear();
        processDescriptions.putAll(newDescriptions);
        for (Iterator<Map.Entry<String, KenProcessMonitor>> it = processMonitor.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, KenProcessMonitor> item = it.next();
            if (processDescriptions.containsKey(item.getKey())) {
                synchronized (item.getValue()) {
                    item.getValue().desc = processDescriptions.get(item.getKey());
                }
            } else {
                it.remove();
            }
        }

        lg.info("" + toStart.size() + " processes to start");
        // Starts go through startProcess, so each runs on its own thread and this loop does not
        // wait for any process to come up.
        for (KenProcessDescription ksd : toStart.values()) {
            lg.info("Starting process " + ksd.getName());
            startProcess(new StartProcess().withName(ksd.getName()));
        }

        lg.info("Process description list loaded");
    }

    /**
     * Not synchronized itself, but the work happens in the synchronized loadDescription. Both
     * registry lookups share one try block, so if the provider is found and the reporter is not,
     * the provider is still used and the reporter keeps its previous value. Without a provider an
     * empty list is loaded, which stops every running described process and clears all
     * descriptions.
     */
    public void reloadDescription() throws KenProcessNotRunningException, KenProcessNotFoundException {
        KenProvider provider = null;
        try {
            provider = (KenProvider) GlobalBeegistry.instance().get("ken.agent.process");
            reporter = (KenReporter) GlobalBeegistry.instance().get("ken.agent.report");
        } catch (KeyNotFoundException e) {
            lg.warn("provider not found in the Beegistry");
        }

        List<KenProcessDescription> descriptions = new ArrayList<KenProcessDescription>();
        if (provider != null) {
            descriptions = provider.getProcesses();
        }

        loadDescription(new LoadDescription().withKenProcessDescription(descriptions));
    }

    public synchronized void setMonitoringStatus(SetMonitoringStatus message) throws KenProcessNotFoundException {
        KenProcessMonitor m = getMonitor(message.getName());
        m.setMonitoringStatus(message.isEnabled());
    }

    public synchronized KenProcessStatus getProcessStatus(GetProcessStatus m) throws KenProcessNotFoundException {
        KenProcessMonitor mon = getMonitor(m.getName());
        return mon.getProcessStatus(m.isWaitFixedStatus());
    }

    /**
     * Monitors are created lazily for every described name, so listing also instantiates them. The
     * entry named like this agent is left out of the loop and is added only on request as a
     * synthetic entry reported as started, with the pid narrowed to int.
     */
    public synchronized KenProcessStatusList listAllProcesses(ListAllProcesses m) {
        KenProcessStatusList s = new KenProcessStatusList();
        for (KenProcessDescription k : processDescriptions.values()) {
            KenProcessMonitor mon;
            try {
                if (k.getName().equals((String) GlobalBeegistry.instance().get("processName"))) {
                    continue;
                }
                mon = getMonitor(k.getName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            s.getKenProcessStatus().add(mon.getProcessStatus(m.isWaitFixedStatus()));
        }

        if (m.isIncludeKen()) {
            s.getKenProcessStatus().add(
                    new KenProcessStatus().withName(name).withPid((int) pid).withStartDate(startDate).withStatus(
                            State.CODE_STARTED.toString()));
        }
        return s;
    }

    /**
     * Builds a tab-separated table with one header row and one row per process. A null payload is
     * printed as "-", and the start date is formatted ISO-8601 style with a numeric zone offset;
     * for example a start date of 0 ms prints as 1970-01-01T00:00:00+0000 on a UTC host.
     */
    public StringValue listAllProcessesText(ListAllProcessesText m) {
        ListAllProcesses msg = new ListAllProcesses() //
                .withWaitFixedStatus(m.isWaitFixedStatus()) //
                .withIncludeKen(m.isIncludeKen());
        KenProcessStatusList kpsList = listAllProcesses(msg);

        StringBuilder sb = new StringBuilder("NAME\tSTATUS\tPAYLOAD\tPID\tSTARTDATE\n");
        for (KenProcessStatus kps : kpsList.getKenProcessStatus()) {
            SimpleDateFormat ISO8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            String st = ISO8601format.format(new Date(kps.getStartDate()));

            sb.append(kps.getName()) //
                    .append("\t").append(kps.getStatus()) //
                    .append("\t").append(kps.getPayload() != null ? kps.getPayload() : "-") //
                    .append("\t").append(kps.getPid()) //
                    .append("\t").append(st) //
                    .append("\n");
        }

        return new StringValue().withValue(sb.toString());
    }

    public synchronized LongValue getLogSize(GetLogSize m) throws KenProcessNotFoundException {
        KenProcessMonitor mon = getMonitor(m.getName());
        return mon.getLogSize(m);
    }

    /**
     * Not synchronized, so reading a log tail does not wait behind a long description load, apart
     * from the synchronized monitor lookup.
     */
    public LogLines getLogTail(GetLogTail m) throws KenProcessNotFoundException, IOException {
        KenProcessMonitor mon = getMonitor(m.getName());
        return mon.getLogTail(m);
    }

    public LogFiles2 listLogFile(ListLogFile m) throws KenProcessNotFoundException {
        KenProcessMonitor mon = getMonitor(m.getName());
        return mon.listLogFile(m);
    }

    /**
     * Returns the existing monitor or, for a described name, builds one bound to kenDir and caches
     * it. Any name without a description throws, even if a monitor for it was created earlier and
     * later removed.
     */
    private synchronized KenProcessMonitor getMonitor(String name) throws KenProcessNotFoundException {
        if (processMonitor.containsKey(name)) {
            return processMonitor.get(name);
        } else if (processDescriptions.containsKey(name)) {
            KenProcessMonitor m = new KenProcessMonitor(kenDir.getPath()) {

                @Override
                public void onDeathEvent(int pid, int returnCode) {
                    if (reporter != null) {
                        String logs = "";
                        try {

                            LogLines loglines = getLogTail(new GetLogTail() //
                                    .withName(desc.getName()) //
                                    .withNlines(200L));
                            logs = loglines.getValue();

                            // XXX Hack in order to extract hostname/install name from
                            // command line.
                            String hostname = "";
                            String installName = "";
                            boolean nextIsHostname = false;
                            boolean nextIsInstallName = false;
                            // The argument following a literal "hostname" becomes the host name
                            // and the one following "installName" becomes the install name.
                            // Example: args [-x, hostname, h1, installName, i1] give h1 and i1,
                            // and both stay empty when the tokens are absent.
                            for (StringValue sv : desc.getArgs().getStringValue()) {
                                if (nextIsHostname) {
                                    nextIsHostname = false;
                                    hostname = sv.getValue();

                                } else if (nextIsInstallName) {
                                    nextIsInstallName = false;
                                    installName = sv.getValue();
                                } else if (sv.getValue().equals("hostname")) {
                                    nextIsHostname = true;
                                } else if (sv.getValue().equals("installName")) {
                                    nextIsInstallName = true;
                                }

                            }

                            reporter.report(hostname, installName, desc.getName(), pid, returnCode, System
                                    .currentTimeMillis(), logs);
                        } catch (Exception e) {
                            lg.debug("Could not report death", e);
                        }
                    }
                }
            };
            // The description is attached before the monitor is published in the map, so callers
            // never get a monitor without one.
            m.desc = processDescriptions.get(name);
            processMonitor.put(name, m);
            return m;
        } else {
            throw new KenProcessNotFoundException(name);
        }
    }

    // Helper
    private void expandKV(List<KeyValue> kvs) throws KeyNotFoundException {
        for (KeyValue kv : kvs) {
            kv.setKey(GlobalBeegistry.instance().resolveValue(kv.getKey()));
            kv.setValue(GlobalBeegistry.instance().resolveValue(kv.getValue()));
        }
    }

    private void expandSV(List<StringValue> svs) throws KeyNotFoundException {
        for (StringValue sv : svs) {
            sv.setValue(GlobalBeegistry.instance().resolveValue(sv.getValue()));
        }
    }

    /**
     * Order-sensitive comparison, so the same arguments in a different order count as a change.
     * For example [a, b] against [b, a] returns false.
     */
    private boolean stringValuesEquals(List<StringValue> v1, List<StringValue> v2) {
        if (v1.size() != v2.size()) {
            return false;
        }
        for (int i = 0; i < v1.size(); i++) {
            if (!v1.get(i).getValue().equals(v2.get(i).getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order-insensitive comparison of environment entries. A key of v2 missing from v1 makes
     * data.get return null, and the resulting NullPointerException is caught and reported as a
     * mismatch. With duplicate keys in v1 only the last value is kept in the map.
     */
    private boolean keyValuesEquals(List<KeyValue> v1, List<KeyValue> v2) {
        // If size do not match, stop immediately
        if (v1.size() != v2.size()) {
            return false;
        }

        // Construct the map of key checker
        final Map<String, String> data = new HashMap<String, String>();
        for (KeyValue kv : v1) {
            data.put(kv.getKey(), kv.getValue());
        }

        for (KeyValue kv : v2) {
            try {
                if (!data.get(kv.getKey()).equals(kv.getValue())) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * A restart is needed when the executable, the ordered args, the noOutput flag, the priority
     * or any of the three environment lists differ. Autostart and any other field are not
     * compared, so changing only those updates the description without stopping the process.
     */
    private boolean needRestart(KenProcessDescription oldV, KenProcessDescription newV) {
        // Start with simple attributes
        if (!oldV.getExecutable().equals(newV.getExecutable()) //
                || !stringValuesEquals(oldV.getArgs().getStringValue(), newV.getArgs().getStringValue()) //
                || oldV.isNoOutput() != newV.isNoOutput() //
                || !oldV.getPriority().equals(newV.getPriority())) {
            return true;
        }

        // Now check environments
        if (!keyValuesEquals(oldV.getEnvOverride().getKeyValue(), newV.getEnvOverride().getKeyValue())) {
            return true;
        }
        if (!keyValuesEquals(oldV.getEnvAppend().getKeyValue(), newV.getEnvAppend().getKeyValue())) {
            return true;
        }
        if (!keyValuesEquals(oldV.getEnvPrepend().getKeyValue(), newV.getEnvPrepend().getKeyValue())) {
            return true;
        }

        // Everything is good, no restart needed
        return false;
    }

    /**
     * The agent's own process name from the registry, excluded from diffs and listings.
     */
    private String name = null;
    /**
     * Stays -1 until start() has run.
     */
    private long pid = -1;
    private long startDate = 0;
    private File kenDir;
    /**
     * Optional: when null, process deaths are not reported.
     */
    private KenReporter reporter;
    /**
     * Keyed by process name; replaced as a whole by loadDescription and extended by
     * registerProcess.
     */
    private final Map<String, KenProcessDescription> processDescriptions = new HashMap<String, KenProcessDescription>();
    /**
     * Filled lazily by getMonitor and pruned by loadDescription to names that still have a
     * description.
     */
    private final Map<String, KenProcessMonitor> processMonitor = new HashMap<String, KenProcessMonitor>();
    private final static Logger lg = Logger.getLogger("ken.agent");
}
