/*
 * JAXB reply RestartProcessAnswer holds two required booleans, wasStopped and success, with fluent
 * with* setters for building replies.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestartProcessAnswer", propOrder = {"wasStopped", "success"})
public class RestartProcessAnswer {

    // Primitive fields, so a fresh answer reports false for both until set.
    protected boolean wasStopped;

    protected boolean success;

    public boolean isWasStopped() {
        return wasStopped;
    }

    public void setWasStopped(boolean value) {
        this.wasStopped = value;
    }

    // Returns this so calls chain, as in new
    // RestartProcessAnswer().withWasStopped(true).withSuccess(true).
    public RestartProcessAnswer withWasStopped(boolean value) {
        setWasStopped(value);
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean value) {
        this.success = value;
    }

    public RestartProcessAnswer withSuccess(boolean value) {
        setSuccess(value);
        return this;
    }
}
