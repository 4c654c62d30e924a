/*
 * Carries two optional log flags as boxed Booleans. Null means the flag was not given; it is
 * omitted on marshal and reads as true through the is methods.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RotateLog", propOrder = {"stdLog", "otherLogs"})
public class RotateLog {

    protected Boolean stdLog;

    protected Boolean otherLogs;

    // The null check must come first, because auto-unboxing a null Boolean throws
    // NullPointerException.
    public boolean isStdLog() {
        if (stdLog == null) {
            return true;
        }
        return stdLog;
    }

    public void setStdLog(Boolean value) {
        this.stdLog = value;
    }

    public RotateLog withStdLog(boolean value) {
        setStdLog(value);
        return this;
    }

    public boolean isOtherLogs() {
        if (otherLogs == null) {
            return true;
        }
        return otherLogs;
    }

    public void setOtherLogs(Boolean value) {
        this.otherLogs = value;
    }

    public RotateLog withOtherLogs(boolean value) {
        setOtherLogs(value);
        return this;
    }
}
