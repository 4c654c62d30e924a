package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestartProcessAnswer", propOrder = {"wasStopped", "success"})
public class RestartProcessAnswer {

    protected Boolean wasStopped;

    protected Boolean success;

    public boolean isWasStopped() {
        if (wasStopped == null) {
            return false;
        }
        return wasStopped;
    }

    public void setWasStopped(Boolean value) {
        this.wasStopped = value;
    }

    public RestartProcessAnswer withWasStopped(boolean value) {
        setWasStopped(value);
        return this;
    }

    public boolean isSuccess() {
        if (success == null) {
            return false;
        }
        return success;
    }

    public void setSuccess(Boolean value) {
        this.success = value;
    }

    public RestartProcessAnswer withSuccess(boolean value) {
        setSuccess(value);
        return this;
    }
}
