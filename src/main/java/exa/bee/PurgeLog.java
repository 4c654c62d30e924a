/*
 * Carries four optional purge settings as boxed fields, so an unset option stays null and is left
 * out of the XML. The getters turn null into a default: true for both log flags and 0 for the two
 * limits.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PurgeLog", propOrder = {"stdLog", "otherLogs", "nbDaysToKeep", "maxSizeToKeepKB"})
public class PurgeLog {

    protected Boolean stdLog;

    protected Boolean otherLogs;

    protected Integer nbDaysToKeep;

    protected Long maxSizeToKeepKB;

    // Example: a fresh PurgeLog, or one after setStdLog(null), reads true here; only an explicit
    // false turns it off.
    public boolean isStdLog() {
        if (stdLog == null) {
            return true;
        }
        return stdLog;
    }

    public void setStdLog(Boolean value) {
        this.stdLog = value;
    }

    public PurgeLog withStdLog(boolean value) {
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

    public PurgeLog withOtherLogs(boolean value) {
        setOtherLogs(value);
        return this;
    }

    // Returns 0 when unset, the same as an explicit 0, so a caller cannot tell the two apart
    // through this getter.
    public int getNbDaysToKeep() {
        if (nbDaysToKeep == null) {
            return 0;
        }
        return nbDaysToKeep;
    }

    public void setNbDaysToKeep(Integer value) {
        this.nbDaysToKeep = value;
    }

    // Takes a primitive and boxes it, so this path can never store null; only setNbDaysToKeep can
    // clear the field.
    public PurgeLog withNbDaysToKeep(int value) {
        setNbDaysToKeep(value);
        return this;
    }

    public long getMaxSizeToKeepKB() {
        if (maxSizeToKeepKB == null) {
            return 0;
        }
        return maxSizeToKeepKB;
    }

    public void setMaxSizeToKeepKB(Long value) {
        this.maxSizeToKeepKB = value;
    }

    public PurgeLog withMaxSizeToKeepKB(long value) {
        setMaxSizeToKeepKB(value);
        return this;
    }
}
