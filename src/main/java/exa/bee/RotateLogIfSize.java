/*
 * Holds the same two log flags as RotateLog plus an optional size limit in KB. Each field is boxed
 * so that an unset one is left out of the XML. The getters supply true for the flags and 0 for the
 * limit.
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RotateLogIfSize", propOrder = {"stdLog", "otherLogs", "maxSizeKB"})
public class RotateLogIfSize {

    protected Boolean stdLog;

    protected Boolean otherLogs;

    protected Long maxSizeKB;

    public boolean isStdLog() {
        if (stdLog == null) {
            return true;
        }
        return stdLog;
    }

    public void setStdLog(Boolean value) {
        this.stdLog = value;
    }

    public RotateLogIfSize withStdLog(boolean value) {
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

    public RotateLogIfSize withOtherLogs(boolean value) {
        setOtherLogs(value);
        return this;
    }

    // Example: new RotateLogIfSize().withMaxSizeKB(512) reads 512 here, while a fresh instance
    // reads 0.
    public long getMaxSizeKB() {
        if (maxSizeKB == null) {
            return 0;
        }
        return maxSizeKB;
    }

    public void setMaxSizeKB(Long value) {
        this.maxSizeKB = value;
    }

    // Boxes the long, so chained calls always store a value; setMaxSizeKB(null) is the way to
    // clear it.
    public RotateLogIfSize withMaxSizeKB(long value) {
        setMaxSizeKB(value);
        return this;
    }
}
