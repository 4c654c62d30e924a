/*
 * Runs one external process described by desc and supervises it until it is stopped. doStart
 * launches a master thread (ForkAndMonitor) for each run. For each launch that thread builds the
 * command line, starts a Fork thread that execs the process and waits for it, and starts a Monitor
 * thread that pings an HTTP URL. It then blocks in eventProcessingLoop, selecting on four
 * SelectEvents: probe success, probe failure, process death and exit request. That loop turns
 * these events and the target set by the public API into status.state changes, each made under the
 * status monitor with notifyAll, which is what startProcess and getProcessStatus wait on; the log
 * methods read files under baseDir/name and refuse paths that leave that directory.
 */
package com.dalvaza.bee.ken;

import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.KeyNotFoundException;
import com.dalvaza.log4ng.Log4NGContext;
import com.dalvaza.util.ProcessUtils;
import com.dalvaza.util.RuntimeUtils;

import exa.bee.KeyValue;
import exa.bee.LongValue;
import exa.bee.StringValue;
import exa.bee.ken2.GetLogSize;
import exa.bee.ken2.GetLogTail;
import exa.bee.ken2.KenProcessDescription;
import exa.bee.ken2.KenProcessStatus;
import exa.bee.ken2.ListLogFile;
import exa.bee.ken2.LogFiles2;
import exa.bee.ken2.LogLines;
import exa.bee.ken2.RestartProcessAnswer;
import exa.io2.ClientHTTPConnection;
import exa.io2.HTTPHeaders;
import exa.io2.SelectEvent;
import exa.io2.Selectable;
import exa.io2.Selector;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Subclasses supply onDeathEvent, which eventProcessingLoop calls with the pid and the exit code
 * when the process dies while the target is still CODE_STARTED. Two monitors coordinate the
 * threads: the status object for the observed state, and this instance for target and the process
 * handle in the API methods, doStart, destroyProcess and Fork.
 */
public abstract class KenProcessMonitor {
    /**
     * baseDir is the root under which each process gets a directory named after it, holding
     * stdout.log, stderr.log and the files served by getLogSize, getLogTail and listLogFile.
     */
    public KenProcessMonitor(String iBaseDir) {
        baseDir = iBaseDir;
    }

    // ======================================================
    // API
    // ======================================================

    public abstract void onDeathEvent(int code, int status);

    /**
     * doStart returns true when the target is already CODE_STARTED, and this method then returns
     * at once. Otherwise a new master thread has been started; with waitFixedStatus the caller
     * blocks until that run settles and gets an exception unless it reached CODE_STARTED. The
     * Log4NGContext push and pop bracket the call so its log lines carry the process name.
     */
    public void startProcess(boolean waitFixedStatus) throws KenProcessNotRunningException, KenProcessRunningException {
        Log4NGContext.push(desc.getName());
        try {
            if (doStart()) {
                return; // already running direct return
            }
            if (!waitFixedStatus) {
                return; // no wait if stated
            }
            // Each notifyAll from a state change wakes this wait and the condition is re-checked;
            // an interrupt is swallowed and the wait simply resumes.
            while (true) {
                synchronized (status) {
                    // still stopped while the start thread has not begun: wait for it too
                    if (!status.state.isTransitional() && !(status.state == State.CODE_STOPPED && target == State.CODE_STARTED)) {
                        break;
                    }
                    try {
                        status.wait();
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }
            }
            // The wait ends on any settled state, so a run that ended DEAD (for example after the
            // start timeout) or that was cancelled back to CODE_STOPPED during its restart delay
            // is reported as a failure here.
            if (!status.state.equals(State.CODE_STARTED)) {
                throw new KenProcessNotRunningException("Not started");
            }
        } finally {
            Log4NGContext.pop();
        }
    }

    /**
     * Only records the stop target and fires exitEvent; the stop command itself is sent by
     * eventProcessingLoop on the master thread, and this method returns without waiting for it. A
     * process whose state counts as not running is rejected with an exception.
     */
    public synchronized void stopProcess() throws KenProcessNotRunningException {
        // Trivial cases
        if (status.state.isNotRunning()) {
            throw new KenProcessNotRunningException(status.state + " while stopping");
        }
        lg.debug("Setting process target as stopped");
        target = State.CODE_STOPPED;
        exitEvent.fire();
        return;
    }

    public void restartProcess(boolean waitFixedStatus) throws KenProcessNotRunningException, KenProcessRunningException {
        // Throws when the process is not running, so a stopped process is never started by this
        // variant.
        stopProcess();
        getProcessStatus(true); // wait for the stop here: doStart waits holding the lock that destroyProcess needs
        startProcess(waitFixedStatus);
    }

    /**
     * With noErrorIfStopped, a process that was not running yields wasStopped=true and
     * success=false instead of an exception. Any exception from the start, including a not-started
     * result, becomes success=false with wasStopped=false.
     */
    public RestartProcessAnswer restartProcess(boolean waitFixedStatus, boolean noErrorIfStopped) throws KenProcessNotRunningException {
        try {
            stopProcess();
        } catch (KenProcessNotRunningException e) {
            if (noErrorIfStopped) {
                return new RestartProcessAnswer().withWasStopped(true).withSuccess(false);
            }
            throw e;
        }
        getProcessStatus(true);
        try {
            startProcess(waitFixedStatus);
            return new RestartProcessAnswer().withWasStopped(false).withSuccess(true);
        } catch (Exception e) {
            return new RestartProcessAnswer().withWasStopped(false).withSuccess(false);
        }
    }

    /**
     * Unlike stopProcess, no stop command is sent: the process is destroyed directly and it
     * proceeds even when not running, only logging a warning. Fork then fires processDeathEvent,
     * and because the state is not CODE_STOPPING the event loop records it as DEAD with the
     * comment "Killed".
     */
    public synchronized void killProcess() {
        if (status.state.isNotRunning()) {
            lg.warn("Not killing not started process...");
        }
        target = State.CODE_STOPPED;
        destroyProcess();
    }

    /**
     * Without waiting, returns a snapshot taken under the status monitor. When waiting, it loops
     * until the state is not transitional and agrees with the target, sleeping a second on each
     * mismatch and re-checking.
     */
    public KenProcessStatus getProcessStatus(boolean waitFixedStatus) {
        if (!waitFixedStatus) {
            synchronized (status) {
                return new KenProcessStatus().withName(desc.getName()).withPayload(status.state.getComment()).withPid(pid).withStartDate(startTime).withStatus(status.state.toString()).withNbUnexpectedRestarts(nbUnexpectedRestarts);
            }
        } else {
            while (true) {
                try {
                    synchronized (status) {
                        if (status.state.isTransitional()) {
                            status.wait();
                            continue;
                        }
                        // A mismatch means the master thread has not yet acted on the last
                        // request; for example, target CODE_STOPPED while the state is still
                        // CODE_STARTED happens between stopProcess and the event loop moving to
                        // CODE_STOPPING.
                        if (((status.state == State.CODE_STARTED) && (target == State.CODE_STOPPED)) || ((status.state == State.CODE_STOPPED) && (target == State.CODE_STARTED))) {
                            lg.info("Unexpected state of process " + desc.getName() + " in waitFixedStatus state is " + status.state + ", target is " + target + ", waiting a bit (1s)");
                            Thread.sleep(1000);
                            continue;
                        }
                        // valid internal status returned
                        return new KenProcessStatus().withName(desc.getName())
                                .withStartDate(startTime)
                                .withPid(pid)
                                .withPayload(status.state.getComment())
                                .withStatus(status.state.toString())
                                .withNbUnexpectedRestarts(nbUnexpectedRestarts);
                    }
                } catch (InterruptedException e) {
                    // NOP
                }
            }
        }
    }

    /**
     * suspended is read by Monitor, which parks while it is true and does not report failures, and
     * by eventProcessingLoop, which then ignores successful probes. Signalling suspendedCondition
     * wakes a Monitor parked on it, and Condition.signal requires holding lock.
     */
    public synchronized void setMonitoringStatus(boolean monitoringEnabled) {
        suspended = !monitoringEnabled;
        lock.lock();
        try {
            suspendedCondition.signal();
        } finally {
            lock.unlock();
        }
    }

    // ======================================================
    // Forks & monitors
    // ======================================================

    // keyword for PARENT_PID
    public static final String PARENT_PID = "__PARENT_PID__";

    /**
     * Only an argument equal to the whole PARENT_PID token is replaced, with the pid from
     * Process.getCurrentPid; any other value, including one that merely contains the token, is
     * passed through. Being protected, subclasses can widen the expansion.
     */
    protected String kenExpandValue(String value) {
        if (value.equals(PARENT_PID)) {
            return Integer.toString(com.dalvaza.ostools.Process.getCurrentPid());
        } else {
            return value;
        }
    }

    /**
     * Body of the master thread: each pass of its loop is one launch attempt, and the loop repeats
     * for automatic restarts or after a failed launch.
     */
    private class ForkAndMonitor implements Runnable {
        @Override
        public void run() {
            Log4NGContext.push(desc.getName());
            // Counts launch attempts and drives a linear backoff; it is reset to 1 after any run
            // that answered a probe.
            int startTry = 0;
            while (true) {
                synchronized (status) {
                    // A state already CODE_STARTING means another master is handling a launch, so
                    // this thread leaves.
                    if (status.state == State.CODE_STARTING) {
                        return;
                    }

                    // Publishing CODE_STARTING makes waiters in startProcess and getProcessStatus
                    // see a transitional state for the whole launch.
                    status.state = State.CODE_STARTING;
                    status.notifyAll();
                }

                // compute the delay before restarting
                long sleepFor = 0;
                // Example: restartDelay 2000 ms with startTry 3 gives 6000 ms, capped at a
                // restartMaxDelay of 5000 ms to 5000 ms. The first attempt has startTry 0 and so
                // starts without delay.
                sleepFor = desc.getRestartDelay() * startTry;

                if (sleepFor > desc.getRestartMaxDelay()) {
                    sleepFor = desc.getRestartMaxDelay();
                }

                if (sleepFor > 0) {
                    lg.info("Restarting process in " + sleepFor + " ms");
                    try {
                        Thread.sleep(sleepFor);
                    } catch (InterruptedException discarded) {
                        // NOP
                    }

                    // A stop requested during the backoff sleep cancels the launch: the state goes
                    // back to CODE_STOPPED and the thread ends without starting anything.
                    synchronized (this) {
                        if (target == State.CODE_STOPPED) {
                            lg.info("Cancelling process start");
                            synchronized (status) {
                                status.state = State.CODE_STOPPED;
                                status.state.setComment("start cancelled");
                                status.notifyAll();
                            }
                            return;
                        }
                    }
                }

                // Incremented after the delay, so the nth retry waits restartDelay times n.
                ++startTry;

                Thread pwj;
                Thread mon;
                try {
                    // The per-process directory must exist before Fork opens stdout.log and
                    // stderr.log inside it.
                    new File(baseDir + "/" + desc.getName()).mkdirs();

                    List<String> argList = new ArrayList<>();
                    // Each configured argument goes through kenExpandValue, so subclasses control
                    // the substitutions.
                    for (StringValue sv : desc.getArgs().getStringValue()) {
                        argList.add(kenExpandValue(sv.getValue()));
                    }
                    List<String> argv = new ArrayList<>();

                    /* argv[0] , may need conversion */
                    argv.add(
                            findExecutable(
                                    GlobalBeegistry.instance().resolveValue(desc.getExecutable()),
                                    desc.isIs32Bits()));

                    /* argv[1] .. argv[n] */
                    argv.addAll(argList);

                    // Fork receives the raw environment lists and computes the final environment
                    // on its own thread.
                    final Fork fork = new Fork();
                    fork.argv = argv;
                    fork.envp = desc.getEnvOverride().getKeyValue();
                    fork.envpAppend = desc.getEnvAppend().getKeyValue();
                    fork.envpPrepend = desc.getEnvPrepend().getKeyValue();
                    fork.is32Bits = desc.isIs32Bits();

                    // start
                    pwj = new Thread(fork, "Fork-" + desc.getName());
                    pwj.start();

                    // startTime is reported by getProcessStatus; it is recorded when the Fork
                    // thread starts, not when exec returns.
                    startTime = System.currentTimeMillis();

                } catch (Throwable t) {
                    // Any failure while preparing the launch, such as findExecutable not finding
                    // the executable or a missing installDir, marks the run DEAD and loops to the
                    // next attempt, which waits the backoff delay.
                    synchronized (status) {
                        status.state = State.CODE_DEAD;
                        status.state.setComment("Exception during startup");
                        status.notifyAll();
                    }
                    lg.warn("Exception during process start", t);
                    continue;
                }

                synchronized (this) {
                    // Each new process starts with the startup ping interval and no success, so
                    // Monitor probes at the startup rate until the first answer.
                    desc.setCurrentPingInterval(desc.getStartupPingInterval());
                    everSuccessful = false;
                }

                // Fork-loop successful start the monitoring loop
                mon = new Thread(new Monitor(), "Monitoring-" + desc.getName());
                mon.start();

                // master loop
                eventProcessingLoop();

                // Whatever reason ended the event loop (death, start timeout, not responding, stop
                // timeout or failed stop command), the process is destroyed here; after a normal
                // death Fork has already cleared process and this only logs.
                destroyProcess();

                // Example: after ten failed launches startTry is 10, but a run that answered at
                // least once resets it to 1, so the next restart waits restartDelay instead of ten
                // times it.
                if (everSuccessful) {
                    startTry = 1;
                }

                synchronized (this) {
                    // Setting interrupted and signalling both conditions wakes Monitor whether it
                    // is waiting for the next ping or parked while suspended, so it returns and
                    // can be joined.
                    interrupted = true;
                    lock.lock();
                    try {
                        interruptedCondition.signal();
                        suspendedCondition.signal();
                    } finally {
                        lock.unlock();
                    }
                }

                // sync with sub threads
                try {
                    lg.debug("Waiting for process wait loop");
                    // Fork returns only after waitFor returns, that is once the process has ended.
                    pwj.join();
                } catch (Exception e) {
                    lg.warn("Got error in the process wait loop", e);
                }

                try {
                    lg.debug("Waiting for monitoring loop");
                    mon.join();
                } catch (Exception e) {
                    lg.warn("Got error in the monitoring loop", e);
                }

                // Cleared only after both joins, so the previous Monitor has already exited and
                // the next launch's Monitor starts uninterrupted.
                interrupted = false;

                synchronized (this) {
                    // We clear all the events here, since even if the
                    // expected event is the probeFailed or probeSuccess one,
                    // in some case (exception ?), we can uselessly retry the start ...
                    probeSuccessEvent.cancel();
                    probeFailedEvent.cancel();
                    processDeathEvent.cancel();
                    exitEvent.cancel();

                    // Auto-restart happens only when no stop was requested and the description
                    // enables restart; otherwise the loop exits and the last published state (DEAD
                    // or CODE_STOPPED) stays visible.
                    if (target != State.CODE_STOPPED && desc.isRestart()) {
                        // Automatic restart
                        target = State.CODE_STARTED;
                        continue;
                    }
                }
                break;
            }
        }
    }

    /**
     * Probes the monitoring URL at the current ping interval. It fires probeSuccessEvent when
     * response headers arrive and probeFailedEvent on connect, send or receive errors, unless
     * monitoring is suspended. It ends when the master sets interrupted.
     */
    private class Monitor implements Runnable {
        @Override
        public void run() {
            Log4NGContext.push(desc.getName());

            // Without a monitoring URL a single success is reported, so the event loop marks the
            // process started at once; from then on only process death is observed.
            if (desc.getMonitoringURL() == null) {
                probeSuccessEvent.fire();
                return;
            }

            monLog.info("Monitoring " + desc.getName() + " on " + desc.getMonitoringURL());
            URL url;
            try {
                url = new URL(desc.getMonitoringURL());
            } catch (MalformedURLException e) {
                // A malformed URL ends this thread through the exception, without firing any
                // event.
                throw new RuntimeException(e);
            }
            ClientHTTPConnection connection = null;
            HTTPHeaders h = new HTTPHeaders();
            HTTPHeaders sendHeader = new HTTPHeaders();

            // write the ping path and response handler
            String pingPath = ((url.getPath() == null) ? ("/Ping") : (url.getPath() + "/Ping"));
            while (true) {
                synchronized (this) {
                    lock.lock();
                    try {
                        // Parks until setMonitoringStatus resumes monitoring or the master
                        // interrupts the run.
                        while (suspended && !interrupted) {
                            try {
                                suspendedCondition.await();
                            } catch (InterruptedException ex) {
                                //NOP
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                    if (interrupted) {
                        return;
                    }
                }
                try {
                    // await can return early on a signal or a spurious wake, so the loop re-awaits
                    // until the time since before reaches the interval or interrupted is set.
                    long before = System.currentTimeMillis();
                    long elapsed;
                    synchronized (this) {
                        // The normal interval applies only after the current process has answered
                        // once; before that, the startup interval is used.
                        desc.setCurrentPingInterval(everSuccessful ? desc.getPingInterval() : desc.getStartupPingInterval());
                        if (monLog.isTraceEnabled()) {
                            monLog.trace("Waiting before next probe: " + desc.getCurrentPingInterval() + " ms" + " (startup=" + desc.getStartupPingInterval() + ", normal=" + desc.getPingInterval() + ", everSuccessful=" + everSuccessful + ")");
                        }
                        elapsed = 0;
                        while (!interrupted && elapsed < desc.getCurrentPingInterval()) {
                            lock.lock();
                            try {
                                interruptedCondition.await(desc.getCurrentPingInterval(), TimeUnit.MILLISECONDS);
                            } finally {
                                lock.unlock();
                            }
                            elapsed = System.currentTimeMillis() - before;
                        }
                        if (interrupted) {
                            monLog.trace("Monitoring interrupted");
                            return;
                        }
                    }
                } catch (InterruptedException ex) {
                    //NOP
                }
                // connect or reuse the connection
                if (connection == null || !connection.isConnected()) {
                    // connect here
                    try {
                        // The connect timeout is pingDelay.
                        monLog.trace("Connection probe timeout=" + desc.getPingDelay());
                        String hostname = url.getHost();
                        // TODO: we should really use the URI class
                        String addr;
                        if (desc.getMonitoringURL().startsWith("http://")) {
                            // Monitoring is done using an HTTP URL, so remove the scheme and keep only the host part
                            addr = desc.getMonitoringURL().substring(7);
                            if (addr.indexOf("/") >= 0) {
                                addr = addr.substring(0, addr.indexOf("/"));
                            }
                        } else {
                            // Monitoring is done using another URL (e.g. ssl://), keep it as is
                            addr = desc.getMonitoringURL();
                        }
                        connection = new ClientHTTPConnection(addr, hostname, (int) desc.getPingDelay(), -1);
                    } catch (Exception e) {
                        monLog.debug("Could not connect", e);
                        // While suspended, failures are not reported, and continue skips to the
                        // next pass after another interval.
                        if (!suspended) {
                            probeFailedEvent.fire();
                        }
                        continue;
                    }
                } else {
                    // reset the connection after a pass
                    try {
                        // An existing connection is reused after a reset. If the reset fails, the
                        // connection is closed and the pass is skipped, leaving the reconnect
                        // check to the next pass.
                        connection.reset();
                    } catch (Exception e) {
                        // usually Connection reset or no route to host
                        try {
                            connection.close();
                        } catch (Exception e2) {
                            // NOP
                        }
                        continue;
                    }
                }

                // ==Step 1: Sending Probe while enforcing timeout==

                // Set the timeout on read operation
                connection.getChannel().setReadTimeout((int) desc.getPingDelay());

                // The read timeout set just above, also pingDelay, bounds how long fetchHeaders
                // can block.
                if (monLog.isTraceEnabled()) {
                    monLog.trace("Sending probe timeout=" + desc.getPingDelay());
                }
                try {
                    sendHeader.reset();
                    // computedAuthorization is built by doStart from the monitoring login and
                    // password.
                    if (desc.getMonitoringLogin() != null) {
                        sendHeader.append("Authorization",
                                computedAuthorization);
                    }
                    monLog.trace("Sending ping to " + pingPath);
                    connection.get(pingPath, sendHeader);
                } catch (IOException e) {
                    monLog.trace("Failed to send ping to " + pingPath, e);
                    // Send errors during a stop are expected because the process is shutting down,
                    // so no failure is reported for them.
                    if (status.state == State.CODE_STOPPING || status.state == State.CODE_STOPPED) {
                        continue;
                    }
                    monLog.info("Probe failed", e);
                    if (!suspended) {
                        probeFailedEvent.fire();
                    }
                    continue;
                }

                // ==Step 2: receiving answer while enforcing timeout==

                // get the headers
                if (monLog.isTraceEnabled()) {
                    monLog.trace("Waiting for probe response");
                }
                try {
                    h.reset();
                    // Any response whose headers arrive within the read timeout counts as a
                    // successful probe; the body is not read.
                    connection.fetchHeaders(h);

                    monLog.trace("Firing probeSuccessEvent");
                    probeSuccessEvent.fire();
                } catch (Exception e) {
                    monLog.trace("Failed getting probe", e);

                    // As for send errors, receive errors during a stop are not reported.
                    if (status.state != State.CODE_STOPPING && status.state != State.CODE_STOPPED) {
                        monLog.info("Probe failed", e);
                        if (!suspended) {
                            probeFailedEvent.fire();
                        }
                    }

                    // close the connection
                    try {
                        // Nulling the connection forces a fresh connect on the next pass.
                        connection.close();
                        connection = null;
                    } catch (Exception ignored) {
                        // NOP
                    }
                }
            }
        }
    }

    /**
     * Returns the first entry of the path list that contains toSearch. If none does, it returns a
     * relative File for toSearch itself, so the result is never null.
     */
    private static File findInPath(String s, String toSearch) {
        for (String path : s.split(Pattern.quote(File.pathSeparator))) {
            File dir = new File(path, toSearch);
            if (dir.exists()) {
                return dir;
            }
        }
        return new File(toSearch);
    }

    /**
     * ******************************
     * Process forking housekeeping *
     * *******************************
     */
    private class Fork implements Runnable {
        /**
         * argv[0] is the executable resolved by findExecutable, followed by the expanded
         * arguments.
         */
        List<String> argv;

        /**
         * Variables that replace or add to the inherited environment.
         */
        List<KeyValue> envp;

        /**
         * Variables appended to an inherited value with the platform separator, or added when
         * absent.
         */
        List<KeyValue> envpAppend;

        /**
         * Variables prepended to an inherited value with the platform separator, or added when
         * absent.
         */
        List<KeyValue> envpPrepend;

        /**
         * When true on a JVM whose address space is not 32 bits, the architecture name is switched
         * to its 32-bit form in PATH and LD_LIBRARY_PATH.
         */
        boolean is32Bits;

        /**
         * Builds the child environment from this JVM's environment, execs argv, pipes the child's
         * output into the log files and waits for exit. Its finally fires processDeathEvent even
         * when exec fails, so the event loop never waits for a process that was never started.
         */
        @Override
        public void run() {

            Log4NGContext.push(desc.getName());

            // System.getenv() is read-only, work on a copy
            Map<String, String> sysenvp = new HashMap<>(System.getenv());
            // The space-joined command line is used only in log messages.
            StringBuffer result = new StringBuffer(argv.get(0));
            for (int i = 1; i < argv.size(); i++) {
                result.append(" ").append(argv.get(i));
            }
            String loggedPName = result.toString();

            // kvToTable merges repeated keys, so each list becomes one value per variable.
            Map<String, String> tenvp = kvToTable(envp);
            Map<String, String> tenvpAppend = kvToTable(envpAppend);
            Map<String, String> tenvpPrepend = kvToTable(envpPrepend);

            // The order is overrides, then appends, then prepends. Example on a non-Windows host
            // with inherited PATH=/usr/bin, append /opt/x/bin and prepend /a: the result is
            // /a:/usr/bin:/opt/x/bin.
            for (Map.Entry<String, String> e : tenvp.entrySet()) {
                if (sysenvp.containsKey(e.getKey())) {
                    forkLog.info("Override env for process: " + loggedPName + ": " + e.getKey() + "=" + e.getValue());
                } else {
                    forkLog.info("Add env for process: " + loggedPName + ": " + e.getKey() + "=" + e.getValue());
                }
                sysenvp.put(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : tenvpAppend.entrySet()) {
                if (sysenvp.containsKey(e.getKey())) {
                    sysenvp.put(e.getKey(), appendToEnvVar(sysenvp.get(e.getKey()), e.getValue()));
                    forkLog.info("Append env for process: " + loggedPName + ": " + e.getKey() + "=" + sysenvp.get(e.getKey()));
                } else {
                    forkLog.info("Add env for process: " + loggedPName + ": " + e.getKey() + "=" + e.getValue());
                    sysenvp.put(e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<String, String> e : tenvpPrepend.entrySet()) {
                if (sysenvp.containsKey(e.getKey())) {
                    sysenvp.put(e.getKey(), prependToEnvVar(sysenvp.get(e.getKey()), e.getValue()));
                    forkLog.info("Prepend env for process: " + loggedPName + ": " + e.getKey() + "=" + sysenvp.get(e.getKey()));
                } else {
                    forkLog.info("Add env for process: " + loggedPName + ": " + e.getKey() + "=" + e.getValue());
                    sysenvp.put(e.getKey(), e.getValue());
                }
            }

            // Replaces the architecture name with its 32-bit counterpart in the listed variables.
            // setValue on a HashMap entry does not change the map's structure, so iterating while
            // updating is allowed.
            if (is32Bits && RuntimeUtils.addressSpaceSize() != 32) {
                String ngarch = RuntimeUtils.architecture();
                String ngarch32 = RuntimeUtils.architecture32();
                for (Map.Entry<String, String> e : sysenvp.entrySet()) {
                    String s;
                    if (e.getKey().equals("PATH")) {
                        s = e.getKey() + "=" + e.getValue().replace(ngarch, ngarch32);
                        forkLog.info("Force32 bits env for process " + loggedPName + ": " + s);
                        e.setValue(e.getValue().replace(ngarch, ngarch32));
                    } else if (e.getKey().equals("LD_LIBRARY_PATH") && (ngarch.indexOf("win") <= 0)) {
                        s = e.getKey() + "=" + e.getValue().replace(ngarch, ngarch32);
                        forkLog.info("Force32 bits env for process " + loggedPName + ": " + s);
                        e.setValue(e.getValue().replace(ngarch, ngarch32));
                    }
                }
            }

            // Debugmalloc support
            String ng = sysenvp.get("NG");
            if (ng != null) {
                forkLog.debug("Seen NG='" + ng + "' for " + loggedPName);
                boolean debugmalloc = false;
                // Commas count as spaces and any token starting with debugmalloc enables the
                // feature; for example NG=trace,debugmalloc yields the tokens trace and
                // debugmalloc.
                for (String s : ng.replace(',', ' ').split(Pattern.quote(" "))) {
                    if (s.startsWith("debugmalloc")) {
                        forkLog.debug("Seen NG=" + s + " for " + loggedPName);
                        debugmalloc = true;
                    }
                }
                if (debugmalloc) {
                    // The library search variable is platform specific. The debugmalloc directory
                    // found in it is put first so the child searches it before the rest of the
                    // path.
                    String libraryPathVar = RuntimeUtils.getLibraryPathVariable();
                    String search = sysenvp.get(libraryPathVar);
                    if (search != null) {
                        // findInPath falls back to a relative debugmalloc path when no entry
                        // contains it, so in that case the prefix added is that name resolved
                        // against the current directory.
                        File debugmallocDir = findInPath(search, "debugmalloc");
                        if (debugmallocDir != null) {
                            String search2 = debugmallocDir.getAbsolutePath() + File.pathSeparator + search;
                            sysenvp.put(libraryPathVar, search2);
                            forkLog.info("Debugmalloc-aware process: " + loggedPName);
                        }
                    }
                }
            } else {
                forkLog.debug("NOT seen NG for " + loggedPName);
            }
            forkLog.info("Launching process: " + loggedPName);

            try {
                // Both log files are opened in append mode, so output from successive runs and
                // restarts accumulates.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(new File(baseDir + "/" + desc.getName()), "stdout.log"), true));
                OutputStream err = new BufferedOutputStream(new FileOutputStream(new File(new File(baseDir + "/" + desc.getName()), "stderr.log"), true));
                // Presetting returnCode and clearing pid means that, if exec throws, the death
                // handling sees CANT_START_PROCESS and pid 0 instead of the previous run's values.
                returnCode = CANT_START_PROCESS;
                pid = 0;
                Process p = Runtime.getRuntime().exec(
                        argv.toArray(new String[0]),
                        ProcessUtils.getEnv(sysenvp));
                // The child's stdout and stderr must be drained continuously, or it can block once
                // a pipe buffer fills; each gobbler copies one stream into its log file.
                Thread tout = new ProcessUtils.PipingStreamGobbler(p.getInputStream(), out);
                tout.start();
                Thread terr = new ProcessUtils.PipingStreamGobbler(p.getErrorStream(), err);
                terr.start();

                // The handle is published under the outer monitor, the one destroyProcess and
                // killProcess hold, so a kill either sees the process or is caught by the target
                // check below.
                synchronized (KenProcessMonitor.this) {
                    process = p;
                    pid = (int) p.pid();
                    if (target == State.CODE_STOPPED) {
                        destroyProcess(); // stopped before it existed: the stop found no process to destroy
                    }
                }

                if (waLog.isTraceEnabled()) {
                    waLog.trace("" + pid + "\targv:" + loggedPName);
                    String prettyenvp = "";
                    for (Map.Entry<String, String> entryenvp : sysenvp.entrySet()) {
                        prettyenvp += entryenvp.getKey() + "=" + entryenvp.getValue() + " ";
                    }
                    waLog.trace("" + pid + "\tenvp:" + prettyenvp);
                }

                // An interrupt does not end the wait, so this thread returns only after the
                // process has actually exited.
                while (true) {
                    try {
                        returnCode = p.waitFor();
                    } catch (InterruptedException e1) {
                        continue;
                    }
                    break;
                }

                waLog.info("" + pid + "\texit code:" + returnCode);

            } catch (IOException e) {
                // IOException from opening the log files or from exec ends the thread unchecked;
                // the finally below still reports a death to the event loop.
                throw new RuntimeException(e);
            } finally {
                waLog.trace("Process wait returned");
                // Wakes eventProcessingLoop through its third event slot.
                processDeathEvent.fire();

                synchronized (KenProcessMonitor.this) {
                    // Clearing the handle makes later destroyProcess calls no-ops.
                    process = null;
                }
            }
        }
    }

    /**
     * Defaults to log.log when no file is named. A missing file gives 0 because File.length
     * returns 0 for files that do not exist.
     */
    public LongValue getLogSize(GetLogSize message) {
        String logfile;
        if (message.getLogFile() != null && !message.getLogFile().equals("")) {
            logfile = message.getLogFile();
        } else {
            logfile = "log.log";
        }
        String filepath = resolveLogFile(message.getName(), logfile).getPath();
        long length = new File(filepath).length();
        return new LongValue().withValue(length);
    }

    /**
     * Both paths are made absolute and normalized before comparing. Names that resolve to baseDir
     * itself, such as "" or ".", or outside it, such as "../x", are rejected; "app" maps to
     * baseDir/app.
     */
    private Path resolveLogDir(String name) {
        Path base = new File(baseDir + "/").toPath().toAbsolutePath().normalize();
        Path dir = new File(baseDir + "/" + name).toPath().toAbsolutePath().normalize();
        if (dir.equals(base) || !dir.startsWith(base)) {
            throw new IllegalArgumentException("Invalid process name: " + name);
        }
        return dir;
    }

    /**
     * The file name is resolved and normalized inside the process directory. "sub/../log.log"
     * becomes dir/log.log and is accepted, while "../other/log.log" or an absolute path elsewhere
     * escapes dir and is rejected.
     */
    private File resolveLogFile(String name, String logfile) {
        Path dir = resolveLogDir(name);
        Path file = dir.resolve(logfile).normalize();
        if (file.equals(dir) || !file.startsWith(dir)) {
            throw new IllegalArgumentException("Invalid log file: " + logfile);
        }
        return file.toFile();
    }

    /**
     * Return the tail of a log file
     *
     * @param message the log file and the number of lines or starting offset to read
     * @return the last lines of the log file
     * @throws java.io.IOException
     */
    public LogLines getLogTail(GetLogTail message) throws IOException {
        // nlines and fromOffset cannot both be 0. A non-zero nlines selects the last nlines lines;
        // otherwise the content from byte fromOffset to the end is returned.
        if (message.getNlines() == 0 && message.getFromOffset() == 0) {
            throw new IllegalArgumentException("Invalid number of lines / starting offset");
        }
        String logfile;
        if (message.getLogFile() != null && !message.getLogFile().equals("")) {
            logfile = message.getLogFile();
        } else {
            logfile = "log.log";
        }
        String filepath = resolveLogFile(message.getName(), logfile).getPath();
        long length = new File(filepath).length();
        int nline = 0;
        long read = 0;
        byte[] data = null;
        int lastLineOffset = 0;
        // In line mode, 100 bytes per line is the first guess, so 20 lines read 2000 bytes. The
        // window is clamped to the file length and raised to at least 10 bytes; the loop below
        // shrinks it again if that exceeds what is left.
        long toRead = message.getNlines() == 0 ? length - message.getFromOffset() : message.getNlines() * 100;
        if (toRead > length) {
            toRead = length;
        }
        if (toRead < 10) {
            toRead = 10;
        }
        RandomAccessFile file = new RandomAccessFile(new File(filepath), "r");
        boolean found = false;
        // Reads the file backwards in chunks of toRead bytes, counting line breaks from the end of
        // each chunk, until enough breaks are found or the start of the file is reached.
        while (!found) {
            if (toRead + read > length) {
                toRead = length - read;
            }
            data = new byte[(int) toRead];
            // Each chunk is the block just before the bytes already read; read is the total taken
            // from the end so far.
            file.seek(length - read - toRead);
            read += file.read(data, 0, (int) toRead);
            for (int i = data.length - 1; i >= 0; i--) {
                // A break in the very last byte only terminates the final line and is not counted.
                // lastLineOffset is relative to the current chunk and points just past the newest
                // break counted.
                if ((data[i] == '\n' || data[i] == '\r') && i != read - 1) { // not the end of the last line
                    nline++;
                    lastLineOffset = i + 1;
                    if (nline == message.getNlines()) {
                        break;
                    }
                }
            }
            // Example: a 5000-byte file and 20 lines read bytes 3000 to 4999 first; if fewer than
            // 20 breaks appear, the next pass reads bytes 1000 to 2999.
            found = (nline >= message.getNlines() || read >= length);
        }
        file.close();

        FileInputStream stream = new FileInputStream(filepath);
        // In offset mode the stream skips fromOffset bytes. When enough lines were found it skips
        // to the line after the last break, length - read + lastLineOffset; for example 5000 -
        // 2000 + 150 = 3150. Otherwise the whole file is returned.
        if (message.getNlines() == 0) {
            stream.skip(message.getFromOffset());
        } else if (nline == message.getNlines()) {
            stream.skip(length - read + lastLineOffset);
        }
        // Decoded as UTF-8; readLine strips terminators, and the lines are rejoined with the
        // platform separator without a trailing one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        boolean sbEmpty = true;
        String line;
        while ((line = reader.readLine()) != null) {
            if (!sbEmpty) {
                sb.append(lineSeparator);
            }
            sb.append(line);
            sbEmpty = false;
        }
        reader.close();

        return new LogLines().withValue(sb.toString());
    }

    public LogFiles2 listLogFile(ListLogFile message) {
        List<StringValue> logFiles = new ArrayList<>();
        File logDir = resolveLogDir(message.getName()).toFile();
        // Only regular files are listed, and the pid and daemon.pid entries are left out.
        for (String f : logDir.list()) {
            if (!f.equals("pid") && !f.equals("daemon.pid")) {
                if ((new File(logDir, f)).isFile()) {
                    logFiles.add(new StringValue().withValue(f));
                }
            }
        }
        return new LogFiles2()
                .withStringValue(logFiles);
    }

    /**
     * Runs on the master thread for one launch and returns when the process has died or when it
     * has decided the process must be killed, which the caller then does. It returns only through
     * break; the continue statements only skip the rest of a pass.
     */
    private void eventProcessingLoop() {
        long start = System.currentTimeMillis();
        // stopTime stays 0 until a stop command has been handled; the stop timeout is measured
        // from it.
        stopTime = 0;
        // The slots of ret follow the order of events: 0 probe success, 1 probe failure, 2 process
        // death, 3 exit request.
        int[] ret = {0, 0, 0, 0};
        Selectable[] events = {
                probeSuccessEvent,
                probeFailedEvent,
                processDeathEvent,
                exitEvent,
        };
        while (true) {
            int code = 0;
            lg.trace("masterloop: Waiting for event");

            ret[0] = ret[1] = ret[2] = ret[3] = 0;

            // Example: pingInterval 5000 ms and pingDelay 1000 ms give a 12000 ms select timeout.
            // A timeout sets no slot, so the pass only re-checks the stop timeout.
            long timeout = (desc.getPingInterval() + desc.getPingDelay()) * 2;
            code = Selector.select(events, ret, (int) timeout);

            if (code != 0) {
                lg.trace("masterloop: Event fired");
            } else {
                lg.debug("masterloop: No event, select timeout after " + timeout + "ms");
            }

            // The probe events are consumed on every pass, while death and exit stay set until
            // handled below.
            probeSuccessEvent.cancel();
            probeFailedEvent.cancel();

            // While suspended, successes are ignored. Otherwise the first success marks the run as
            // ever successful and moves the state to CODE_STARTED.
            if (!suspended) {
                if (target == State.CODE_STARTED && (ret[0] > 0)) {
                    // A success in the same pass cancels a failure.
                    ret[1] = 0;

                    // successful ping
                    if (!everSuccessful) {
                        lg.info("Process is started with PID " + pid);
                        everSuccessful = true;
                    }

                    synchronized (status) {
                        if (status.state != State.CODE_STARTED) {
                            status.state = State.CODE_STARTED;
                            status.notifyAll();
                        }
                    }
                }
            }

            if (target == State.CODE_STOPPED) {
                // Example: with stopTimeout 10000 ms, a process still alive 10001 ms after the
                // stop command is marked DEAD and the loop ends so the caller destroys it.
                if ((stopTime != 0) && ((System.currentTimeMillis() - stopTime) > desc.getStopTimeout())) {
                    lg.warn("Process did not stop quickly enough " + (System.currentTimeMillis() - stopTime) + "ms -> will kill");
                    synchronized (status) {
                        status.state = State.CODE_DEAD;
                        status.state.setComment("did not stop quickly enough");
                        status.notifyAll();
                    }
                    break;
                }
                lg.debug("Still waiting for process to stop");
            }

            // A failed probe is handled according to whether the process has ever answered and
            // whether a stop is pending.
            if (ret[1] > 0) {
                if (!everSuccessful && target == State.CODE_STARTED) {
                    // Before the first answer, failures are tolerated until startTimeout has
                    // passed since this loop began.
                    if ((System.currentTimeMillis() - start) > desc.getStartTimeout()) {
                        lg.warn("Process failed to start quickly enough");
                        synchronized (status) {
                            status.state = State.CODE_DEAD;
                            status.state.setComment("did not start quickly enough");
                            status.notifyAll();
                        }
                        break;
                    }
                    lg.debug("Process still not started ... waiting more");
                    continue;
                } else {
                    // This branch is reached when the process has answered before or the target is
                    // no longer started; without any answer yet, a pending stop means killing
                    // instead of waiting for a stop command to be answered.
                    if (!everSuccessful) {
                        lg.info("Process not yet pinging but stop requested -> will kill");
                        synchronized (status) {
                            status.state = State.CODE_DEAD;
                            status.state.setComment("stop requested before complete start");
                            status.notifyAll();
                        }
                        break;
                    }
                    lg.warn("Process not responding anymore");

                    // After a successful start, a failure during a stop keeps waiting for death.
                    // Otherwise killIfNotResponding decides between marking the process DEAD (then
                    // killed by the caller) and keeping it CODE_STARTED with a "Not responding"
                    // comment.
                    if (target == State.CODE_STOPPED) {
                        lg.info("not responding: still waiting for process to stop");
                        continue;
                    } else if (desc.isKillIfNotResponding()) {
                        lg.warn("not responding : will kill");
                        synchronized (status) {
                            status.state = State.CODE_DEAD;
                            status.state.setComment("Not responding");
                            status.notifyAll();
                        }
                        break;
                    } else {
                        synchronized (status) {
                            status.state = State.CODE_STARTED;
                            status.state.setComment("Not responding");
                            status.notifyAll();
                        }
                        continue;
                    }
                }
            }

            // The stop request from stopProcess or killProcess is handled once per run: exitEvent
            // is consumed here.
            if (ret[3] > 0) {
                lg.info("Process exit requested, sending command");
                exitEvent.cancel();

                // exit if we have already resent the command, otherwise
                // mark the state as "waiting for stop"
                String stopUrl = "";
                synchronized (status) {
                    // Once the state is CODE_STOPPING the command has already been sent, so a
                    // repeated request is ignored.
                    if (status.state == State.CODE_STOPPING) {
                        lg.debug("Not resending stop command");
                        continue;
                    }

                    // A state still CODE_STARTING is passed through CODE_STARTED, with waiters
                    // notified, before it becomes CODE_STOPPING.
                    if (status.state == State.CODE_STARTING) {
                        status.state = State.CODE_STARTED;
                        status.state.setComment(null);
                        status.notifyAll();
                    }

                    status.state = State.CODE_STOPPING;
                    status.state.setComment("waiting for stop");
                    status.notifyAll();
                }

                // send the StopRuntime command OR
                // if no Monitoring URL we just kill the process
                try {
                    // With a monitoring URL, a GET to the URL path plus "/StopRuntime" asks the
                    // process to exit, with a 500 ms connect timeout. Without one, the process is
                    // destroyed directly and its death event follows.
                    if (desc.getMonitoringURL() != null) {
                        URL url = new URL(desc.getMonitoringURL());
                        String hostname = url.getHost();
                        //TODO: we should really use the URI class
                        String addr;
                        if (desc.getMonitoringURL().startsWith("http://")) {
                            // Monitoring is done using an HTTP URL, so remove the scheme and keep only the host part
                            addr = desc.getMonitoringURL().substring(7);
                            if (addr.indexOf("/") >= 0) {
                                addr = addr.substring(0, addr.indexOf("/"));
                            }
                        } else {
                            // Monitoring is done using another URL (e.g. ssl://), keep it as is
                            addr = desc.getMonitoringURL();
                        }
                        // we dont want to wait more than 500ms to send the stop message
                        try (ClientHTTPConnection conn = new ClientHTTPConnection(addr, hostname, 500, -1)) {
                            HTTPHeaders headers = null;
                            if (desc.getMonitoringLogin() != null) {
                                headers = new HTTPHeaders();
                                headers.append("Authorization", computedAuthorization);
                            }

                            stopUrl = ((url.getPath() == null) ? ("/StopRuntime") : (url.getPath() + "/StopRuntime"));
                            conn.get(stopUrl, headers);
                        }
                    } else {
                        destroyProcess();
                    }
                    // Starts the stop timeout checked at the top of later passes; death then ends
                    // the loop through the third slot.
                    stopTime = System.currentTimeMillis();
                    continue;
                } catch (IOException e) {
                    // A failed stop command marks the run DEAD and ends the loop, so the caller
                    // destroys the process.
                    lg.warn(stopUrl + " not responding", e);
                    synchronized (status) {
                        status.state = State.CODE_DEAD;
                        status.state.setComment("Stop command failed");
                        status.notifyAll();
                    }
                    break;
                }
            }

            if (ret[2] > 0) {
                lg.trace("Process death triggered");

                // Process death
                if (target == State.CODE_STARTED) {
                    // A death while the target is CODE_STARTED is unexpected: the subclass hook
                    // runs, the state becomes DEAD and the counter reported by getProcessStatus
                    // grows; the master may then restart.
                    lg.warn("Process died unexpectedly");
                    onDeathEvent(pid, returnCode);
                    synchronized (status) {
                        status.state = State.CODE_DEAD;
                        status.state.setComment("Unexpected death");
                        status.notifyAll();
                    }
                    ++nbUnexpectedRestarts;
                } else if (target == State.CODE_STOPPED && status.state != State.CODE_STOPPING) {
                    // The target is CODE_STOPPED but no stop command was sent, as with
                    // killProcess, so the exit is recorded as a kill.
                    lg.info("Process exited on kill");
                    synchronized (status) {
                        status.state = State.CODE_DEAD;
                        status.state.setComment("Killed");
                        status.notifyAll();
                    }
                } else {
                    // A death after a stop command is the normal end, so the state becomes
                    // CODE_STOPPED.
                    lg.info("Process exited");
                    synchronized (status) {
                        if (status.state != State.CODE_STOPPED) {
                            status.state = State.CODE_STOPPED;
                            status.notifyAll();
                        }
                    }
                }
                // Every death ends the loop and so the run.
                break;
            }
        }
    }

    /**
     * Returns true when the target is already CODE_STARTED and nothing is done. Otherwise it waits
     * until the previous run has left its running states, sets the target and starts a new master
     * thread, returning false. The caller, startProcess, decides whether to wait for the outcome.
     */
    private synchronized boolean doStart() throws KenProcessRunningException {
        // One monitor thread at a time: a stopped one ends its clean-up (wait releases the lock it takes) before the next starts
        while (target == State.CODE_STOPPED && masterJob != null && masterJob.isAlive()) {
            try {
                // wait(100) releases this monitor, so the old master can finish its synchronized
                // clean-up, and the loop polls every 100 ms.
                wait(100);
            } catch (InterruptedException e) {
                // NOP
            }
        }
        // Builds the Basic authorization value used by the Monitor and the stop command; for
        // example login a with password b gives "Basic " plus the Base64 of "a:b", which is YTpi.
        if (desc.getMonitoringLogin() != null) {
            computedAuthorization =
                    "Basic ";
            String toEncode = desc.getMonitoringLogin() + ":" + desc.getMonitoringPassword();
            try {
                computedAuthorization = computedAuthorization + Base64.encodeBase64String(toEncode.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        // Trivial cases
        synchronized (status) {
            //Return OK, process is already started
            if (target == State.CODE_STARTED) {
                return true;
            }

            // status.wait releases only the status monitor; this method still holds this
            // instance's monitor while it waits.
            while (!status.state.isNotRunning()) {
                lg.info("Waiting for previous process to stop ...");
                try {
                    status.wait();
                } catch (InterruptedException e) {
                    // NOP
                }
            }

            // A DEAD state left by the previous run is cleared so the new run starts from
            // CODE_STOPPED, which startProcess treats as still pending while the target is
            // CODE_STARTED.
            if (status.state == State.CODE_DEAD) {
                status.state = State.CODE_STOPPED;
                status.notifyAll();
            }
        }

        lg.debug("Setting process target as started");
        // The target changes only after the old state is settled; the master thread then moves the
        // state to CODE_STARTING.
        target = State.CODE_STARTED;

        masterJob = new Thread(new ForkAndMonitor(), "Master-" + desc.getName());
        masterJob.start();

        return false;
    }

    /**
     * Called from killProcess, after each run by the master, by the event loop when there is no
     * monitoring URL, and by Fork when a stop raced the exec. Destroy errors are only logged, and
     * the handle is cleared in every case.
     */
    private synchronized void destroyProcess() {
        try {
            if (process != null) {
                process.destroy();
            } else {
                lg.debug("won't destroy null process");
            }
        } catch (Throwable t) {
            // active kill errors are NOT FATAL, usually the process is
            // already killed
            lg.warn("error while destroying process", t);
        }
        process = null;
    }

    /**
     * Resolves the executable in order: the arch-adjusted name as given; then, for a relative
     * name, each PATH entry followed by installDir/bin, trying every extension; for an absolute
     * name, the name with each extension. If none exists, it throws IOException.
     */
    private String findExecutable(String executable, boolean force32Bits) throws IOException {
        // First, hack if we need a specific architecture
        String ngarch = RuntimeUtils.architecture();
        String ngarch32 = null;
        // The 32-bit substitution happens only when forcing is requested on a JVM whose address
        // space is not 32 bits.
        if (force32Bits && RuntimeUtils.addressSpaceSize() != 32) {
            ngarch32 = RuntimeUtils.architecture32();
        }
        String newExe;
        if (ngarch32 != null) {
            newExe = executable.replace(ngarch, ngarch32);
        } else {
            newExe = executable;
        }

        // Else, just look for it
        File f = new File(newExe);
        if (f.exists()) {
            return newExe;
        }

        // Add possible extensions depending on OS
        List<String> pathExts = new ArrayList<>();
        // Example on Windows with PATHEXT ".COM;.EXE": in each directory myexe.COM, myexe.EXE and
        // then the bare myexe are tried, because the empty extension is added last.
        if (RuntimeUtils.isWindows()) {
            String pathExt = System.getenv("PATHEXT");
            if (pathExt != null) {
                pathExts.addAll(Arrays.asList(pathExt.split(";")));
            } else {
                pathExts.add(".COM");
                pathExts.add(".EXE");
                pathExts.add(".BAT");
                pathExts.add(".CMD");
            }
            // Add explicit access
            pathExts.add("");
        } else {
            // On other systems only the name itself is tried.
            pathExts.add("");
        }

        // OK, not resolved, try PATH if not absolute
        if (!f.isAbsolute()) {
            // PATH gets the same architecture substitution as the executable, so the 32-bit
            // directories are searched.
            String path = System.getenv("PATH");
            if (path != null && ngarch32 != null) {
                path = path.replace(ngarch, ngarch32);
            }
            List<String> elts = new ArrayList<>();
            if (path != null) {
                elts.addAll(Arrays.asList(path.split(RuntimeUtils.isWindows() ? ";" : ":")));
            }
            String installDir;
            try {
                // A missing installDir entry is rethrown unchecked, which the master's launch
                // handler turns into a DEAD run and a retry.
                installDir = (String) GlobalBeegistry.instance().get("installDir");
            } catch (KeyNotFoundException e) {
                throw new RuntimeException(e);
            }
            // installDir/bin is added after all PATH entries, so it is searched last.
            if (new File(new File(installDir), "bin").exists()) {
                elts.add(new File(new File(installDir), "bin").getAbsolutePath());
            }
            for (String elt : elts) {
                // Empty PATH entries, as produced by "::", are skipped.
                if (elt.length() <= 0) {
                    continue;
                }
                for (String pathExt : pathExts) {
                    File ff = new File(new File(elt), newExe + pathExt);
                    if (ff.exists()) {
                        return ff.getAbsolutePath();
                    }
                }
            }
        } else {
            // Absolute path: try it with each possible extension
            for (String pathExt : pathExts) {
                // Candidates are returned as absolute paths.
                File ff = new File(newExe + pathExt);
                if (ff.exists()) {
                    return ff.getAbsolutePath();
                }
            }
        }

        throw new IOException("Executable " + newExe + " not found");
    }

    /**
     * A null list yields an empty map. Repeated keys are joined with the platform separator; for
     * example PATH=/a and PATH=/b give /a:/b on non-Windows hosts.
     */
    private static Map<String, String> kvToTable(List<KeyValue> kvs) {
        Map<String, String> res = new HashMap<>();
        if (kvs != null) {
            for (KeyValue kv : kvs) {
                if (res.containsKey(kv.getKey())) {
                    res.put(kv.getKey(), appendToEnvVar(res.get(kv.getKey()), kv.getValue()));
                } else {
                    res.put((kv.getKey()), kv.getValue());
                }
            }
        }
        return res;
    }

    /**
     * Example on Windows: s=C:\a and value=C:\b give C:\a;C:\b.
     */
    private static String appendToEnvVar(String s, String value) {
        // append another string after a s string with the appropriate separator.
        // "s" is of the form s = s + ":" + value; or s = s + ";" + value;

        if (RuntimeUtils.isWindows()) {
            s += (';');
        } else {
            s += (':');
        }

        s += value;
        return s;
    }

    /**
     * Example on non-Windows hosts: s=/usr/lib and value=/opt/lib give /opt/lib:/usr/lib.
     */
    private static String prependToEnvVar(String s, String value) {
        // prepend another string before a s string with the appropriate separator.
        // "s" is of the form s = value + ":" + s; or s = value + ";" + s;

        String tmp = new String(s);
        s = new String();
        s += value;

        if (RuntimeUtils.isWindows()) {
            s += (';');
        } else {
            s += (':');
        }

        s += tmp;
        return s;
    }

    // ======================================================
    // ======================================================
    // ======================================================

    // ====================================================
    // Internal housekeeping
    // ====================================================

    // Status
    final Status status = new Status(State.CODE_STOPPED);

    /**
     * Mutable holder whose monitor guards the observed state. Every assignment to state in this
     * class is made inside synchronized(status) and followed by notifyAll, which is what the
     * waiting API methods rely on.
     */
    static class Status {
        State state;

        Status(State state) {
            this.state = state;
        }
    }

    /**
     * Requested state: only CODE_STARTED or CODE_STOPPED is ever assigned. The API methods set it,
     * the master sets it again on auto-restart, and the master, Fork and event loop read it to
     * decide how to treat events.
     */
    private State target = State.CODE_STOPPED;
    /**
     * Root for per-process directories; it also bounds every path accepted by the log methods.
     */
    private final String baseDir;

    // internal start
    private String computedAuthorization;
    /**
     * Set by the event loop on the first successful probe of the current process and reset at each
     * launch. It selects the ping interval, changes how probe failures are handled and resets the
     * restart backoff.
     */
    private volatile boolean everSuccessful = false;
    /**
     * Fired by stopProcess and consumed by the event loop, which then sends the stop command.
     */
    private SelectEvent exitEvent = new SelectEvent();
    /**
     * The current master thread; doStart waits for it to end before starting another.
     */
    private Thread masterJob;
    /**
     * Fired in Fork's finally when the process exits or exec fails.
     */
    private SelectEvent processDeathEvent = new SelectEvent();
    /**
     * Fired by Monitor when a probe's headers arrive, or once at startup when there is no
     * monitoring URL.
     */
    private SelectEvent probeSuccessEvent = new SelectEvent();
    /**
     * Fired by Monitor on probe errors, unless monitoring is suspended.
     */
    private SelectEvent probeFailedEvent = new SelectEvent();
    /**
     * Supplies the name, command, environment, timing and monitoring settings read throughout; the
     * current ping interval is also written back into it.
     */
    KenProcessDescription desc;
    /**
     * Handle of the running child, or null when none. It is set and cleared by Fork, and cleared
     * by destroyProcess.
     */
    private Process process;
    /**
     * 0 until exec succeeds; passed to onDeathEvent and reported in status.
     */
    private int pid;
    /**
     * Exit code from waitFor, or CANT_START_PROCESS until waitFor returns.
     */
    private int returnCode;
    static final int CANT_START_PROCESS = -42;
    /**
     * Set when the Fork thread starts, in epoch milliseconds.
     */
    private long startTime = 0;
    /**
     * When the last stop command was handled, in epoch milliseconds, or 0 before one.
     */
    private long stopTime = 0;
    /**
     * Counts deaths while the target was CODE_STARTED; it is never reset in this class.
     */
    private long nbUnexpectedRestarts = 0;
    /**
     * Separate logger categories: ken.wait for the exec and exit of the child, ken.monitor for
     * probing, ken for the main life cycle and ken.fork for environment building.
     */
    private static final Logger waLog = Logger.getLogger("ken.wait");
    private static final Logger monLog = Logger.getLogger("ken.monitor");
    private static final Logger lg = Logger.getLogger("ken");
    private static final Logger forkLog = Logger.getLogger("ken.fork");
    /**
     * Joins the lines returned by getLogTail.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * True while monitoring is suspended by setMonitoringStatus.
     */
    private boolean suspended;
    /**
     * Shared by the two conditions below; Monitor awaits them, while setMonitoringStatus and the
     * master signal them.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition suspendedCondition = lock.newCondition();
    /**
     * Set by the master after each run so Monitor returns; cleared once Monitor has been joined.
     */
    private boolean interrupted;
    private final Condition interruptedCondition = lock.newCondition();
}
