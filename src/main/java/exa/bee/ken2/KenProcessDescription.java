/*
 * Describes one supervised process as XML: name, executable, arguments, three environment lists,
 * start and restart flags, timeouts, and monitoring and ping settings. Every scalar field is a
 * nullable wrapper, so an absent element stays null, and the getters turn null into a fixed
 * default without storing it. Because JAXB binds the fields directly, those defaults never reach
 * the marshalled XML; only values set through the setters do.
 */
package exa.bee.ken2;

import exa.bee.StringArrayValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** A process that the host agent starts and supervises; times are in milliseconds. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KenProcessDescription", propOrder = {"name", "executable", "args", "envOverride", "envAppend", "envPrepend", "autoStart", "restart", "noOutput", "priority", "is32Bits", "restartDelay", "restartMaxDelay", "startTimeout", "stopTimeout", "monitoringURL", "monitoringLogin", "monitoringPassword", "pingInterval", "startupPingInterval", "pingDelay", "currentPingInterval", "killIfNotResponding"})
public class KenProcessDescription {

    protected String name;

    protected String executable;

    // The argument and environment fields have no setters; the getters below create an empty
    // holder on first call, and callers fill it in place.
    protected StringArrayValue args;

    protected KeyValueList envOverride;

    protected KeyValueList envAppend;

    protected KeyValueList envPrepend;

    protected Boolean autoStart;

    protected Boolean restart;

    protected Boolean noOutput;

    protected String priority;

    protected Boolean is32Bits;

    protected Long restartDelay;

    protected Long restartMaxDelay;

    protected Long startTimeout;

    protected Long stopTimeout;

    protected String monitoringURL;

    protected String monitoringLogin;

    protected String monitoringPassword;

    protected Long pingInterval;

    protected Long startupPingInterval;

    protected Long pingDelay;

    protected Long currentPingInterval;

    protected Boolean killIfNotResponding;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String value) {
        this.executable = value;
    }

    // Returns the live holder, so getArgs().withStringValue(...) adds arguments to this
    // description; after this call the args element is written even if it holds nothing.
    public StringArrayValue getArgs() {
        if (args == null) {
            args = new StringArrayValue();
        }
        return args;
    }

    // Calling any of the three env getters, even just to read, turns a null field into an empty
    // list object that is then marshalled.
    public KeyValueList getEnvOverride() {
        if (envOverride == null) {
            envOverride = new KeyValueList();
        }
        return envOverride;
    }

    public KeyValueList getEnvAppend() {
        if (envAppend == null) {
            envAppend = new KeyValueList();
        }
        return envAppend;
    }

    public KeyValueList getEnvPrepend() {
        if (envPrepend == null) {
            envPrepend = new KeyValueList();
        }
        return envPrepend;
    }

    // autoStart, noOutput, is32Bits and killIfNotResponding all read as false when unset.
    public boolean isAutoStart() {
        if (autoStart == null) {
            return false;
        }
        return autoStart;
    }

    public void setAutoStart(Boolean value) {
        this.autoStart = value;
    }

    // Unlike the other flags, restart reads as true when unset, so a description with no restart
    // element reports true; set false explicitly to turn it off.
    public boolean isRestart() {
        if (restart == null) {
            return true;
        }
        return restart;
    }

    public void setRestart(Boolean value) {
        this.restart = value;
    }

    public boolean isNoOutput() {
        if (noOutput == null) {
            return false;
        }
        return noOutput;
    }

    public void setNoOutput(Boolean value) {
        this.noOutput = value;
    }

    // An unset priority reads as "normal"; any other string is passed through unchecked.
    public String getPriority() {
        if (priority == null) {
            return "normal";
        }
        return priority;
    }

    public void setPriority(String value) {
        this.priority = value;
    }

    public boolean isIs32Bits() {
        if (is32Bits == null) {
            return false;
        }
        return is32Bits;
    }

    public void setIs32Bits(Boolean value) {
        this.is32Bits = value;
    }

    // Defaults in milliseconds: 1000 is one second here, and the 60000 of restartMaxDelay is one
    // minute.
    public long getRestartDelay() {
        if (restartDelay == null) {
            return 1000;
        }
        return restartDelay;
    }

    public void setRestartDelay(Long value) {
        this.restartDelay = value;
    }

    public long getRestartMaxDelay() {
        if (restartMaxDelay == null) {
            return 60000;
        }
        return restartMaxDelay;
    }

    public void setRestartMaxDelay(Long value) {
        this.restartMaxDelay = value;
    }

    // An unset start timeout is 120000 ms, two minutes; the stop timeout below defaults to 30000
    // ms, thirty seconds.
    public long getStartTimeout() {
        if (startTimeout == null) {
            return 120000;
        }
        return startTimeout;
    }

    public void setStartTimeout(Long value) {
        this.startTimeout = value;
    }

    public long getStopTimeout() {
        if (stopTimeout == null) {
            return 30000;
        }
        return stopTimeout;
    }

    public void setStopTimeout(Long value) {
        this.stopTimeout = value;
    }

    public String getMonitoringURL() {
        return monitoringURL;
    }

    public void setMonitoringURL(String value) {
        this.monitoringURL = value;
    }

    public String getMonitoringLogin() {
        return monitoringLogin;
    }

    public void setMonitoringLogin(String value) {
        this.monitoringLogin = value;
    }

    public String getMonitoringPassword() {
        return monitoringPassword;
    }

    public void setMonitoringPassword(String value) {
        this.monitoringPassword = value;
    }

    // Ping defaults: 5000 ms between pings, 1000 ms while starting up, and 2000 ms of pingDelay,
    // from the three getters here.
    public long getPingInterval() {
        if (pingInterval == null) {
            return 5000;
        }
        return pingInterval;
    }

    public void setPingInterval(Long value) {
        this.pingInterval = value;
    }

    public long getStartupPingInterval() {
        if (startupPingInterval == null) {
            return 1000;
        }
        return startupPingInterval;
    }

    public void setStartupPingInterval(Long value) {
        this.startupPingInterval = value;
    }

    public long getPingDelay() {
        if (pingDelay == null) {
            return 2000;
        }
        return pingDelay;
    }

    public void setPingDelay(Long value) {
        this.pingDelay = value;
    }

    // Returns 0 when unset, the only timing getter in this class whose default is zero.
    public long getCurrentPingInterval() {
        if (currentPingInterval == null) {
            return 0;
        }
        return currentPingInterval;
    }

    // Setting null restores the default of the matching getter, here 0; the same holds for every
    // Long and Boolean setter in this class.
    public void setCurrentPingInterval(Long value) {
        this.currentPingInterval = value;
    }

    public boolean isKillIfNotResponding() {
        if (killIfNotResponding == null) {
            return false;
        }
        return killIfNotResponding;
    }

    public void setKillIfNotResponding(Boolean value) {
        this.killIfNotResponding = value;
    }
}
