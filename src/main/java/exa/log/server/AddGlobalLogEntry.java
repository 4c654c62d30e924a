/*
 * JAXB request AddGlobalLogEntry adds an entry to the global log, carrying level, component,
 * numeric code and message in that order. Fluent with* setters let a caller build the request in
 * one expression.
 */
package exa.log.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddGlobalLogEntry", propOrder = {"level", "component", "code", "message"})
public class AddGlobalLogEntry {

    protected String level;

    protected String component;

    // Primitive int, so an unset code is sent as 0.
    protected int code;

    protected String message;

    public String getLevel() {
        return level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public AddGlobalLogEntry withLevel(String value) {
        setLevel(value);
        return this;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String value) {
        this.component = value;
    }

    public AddGlobalLogEntry withComponent(String value) {
        setComponent(value);
        return this;
    }

    public int getCode() {
        return code;
    }

    // Takes a boxed Integer but stores an int, so passing null throws NullPointerException on
    // unboxing.
    public void setCode(Integer value) {
        this.code = value;
    }

    // The int is boxed for setCode and unboxed again, so it can never be null here.
    public AddGlobalLogEntry withCode(int value) {
        setCode(value);
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public AddGlobalLogEntry withMessage(String value) {
        setMessage(value);
        return this;
    }
}
