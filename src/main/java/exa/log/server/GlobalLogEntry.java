/*
 * One global log entry, with time, level, component, numeric code and message. It is both a JAXB
 * type and Java-serializable, and has a copy constructor and fluent with* setters.
 */
package exa.log.server;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GlobalLogEntry", propOrder = {"time", "level", "component", "code", "message"})
public class GlobalLogEntry implements Serializable {
    // Fixed so that changing the class does not by itself make earlier serialized entries
    // unreadable; changing this value would.
    private static final long serialVersionUID = 1L;

    protected long time;

    protected String level;

    protected String component;

    protected int code;

    protected String message;

    public GlobalLogEntry() {
    }

    // Field-by-field copy; the Strings are shared, which is harmless because they are immutable.
    public GlobalLogEntry(GlobalLogEntry other) {
        this.time = other.time;
        this.level = other.level;
        this.component = other.component;
        this.code = other.code;
        this.message = other.message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long value) {
        this.time = value;
    }

    // Returns this so setters chain, as in new GlobalLogEntry().withTime(t).withLevel(l).
    public GlobalLogEntry withTime(long value) {
        setTime(value);
        return this;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public GlobalLogEntry withLevel(String value) {
        setLevel(value);
        return this;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String value) {
        this.component = value;
    }

    public GlobalLogEntry withComponent(String value) {
        setComponent(value);
        return this;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int value) {
        this.code = value;
    }

    public GlobalLogEntry withCode(int value) {
        setCode(value);
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public GlobalLogEntry withMessage(String value) {
        setMessage(value);
        return this;
    }
}
