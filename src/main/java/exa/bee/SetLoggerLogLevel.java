/*
 * Pairs a logger name with a level string, two required elements written logger first, then level,
 * as propOrder fixes. Each with method sets one field and returns this, e.g. new
 * SetLoggerLogLevel().withLogger("a").withLevel("b").
 */
package exa.bee;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetLoggerLogLevel", propOrder = {"logger", "level"})
public class SetLoggerLogLevel {

    @XmlElement(required = true)
    protected String logger;

    @XmlElement(required = true)
    protected String level;

    public String getLogger() {
        return logger;
    }

    public void setLogger(String value) {
        this.logger = value;
    }

    public SetLoggerLogLevel withLogger(String value) {
        setLogger(value);
        return this;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public SetLoggerLogLevel withLevel(String value) {
        setLevel(value);
        return this;
    }
}
