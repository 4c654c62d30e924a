/*
 * Carries a process name, a log file, a line count and an offset, written in that order. Both
 * counts are nullable Long fields whose getters return 0 when unset, so a getter cannot tell unset
 * from zero.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetLogTail", propOrder = {"name", "logFile", "nlines", "fromOffset"})
public class GetLogTail {

    protected String name;

    protected String logFile;

    protected Long nlines;

    protected Long fromOffset;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public GetLogTail withName(String value) {
        setName(value);
        return this;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String value) {
        this.logFile = value;
    }

    public long getNlines() {
        if (nlines == null) {
            return 0;
        }
        return nlines;
    }

    public void setNlines(Long value) {
        this.nlines = value;
    }

    // The primitive argument is boxed, so this can store 0 but never clear the field to null;
    // setNlines(null) does that.
    public GetLogTail withNlines(long value) {
        setNlines(value);
        return this;
    }

    public long getFromOffset() {
        if (fromOffset == null) {
            return 0;
        }
        return fromOffset;
    }

    public void setFromOffset(Long value) {
        this.fromOffset = value;
    }
}
