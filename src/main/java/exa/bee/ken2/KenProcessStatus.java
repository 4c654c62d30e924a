package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KenProcessStatus", propOrder = {"name", "status", "payload", "pid", "startDate", "nbUnexpectedRestarts"})
public class KenProcessStatus {

    protected String name;

    protected String status;

    protected String payload;

    protected Integer pid;

    protected Long startDate;

    protected Long nbUnexpectedRestarts;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public KenProcessStatus withName(String value) {
        setName(value);
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public KenProcessStatus withStatus(String value) {
        setStatus(value);
        return this;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String value) {
        this.payload = value;
    }

    public KenProcessStatus withPayload(String value) {
        setPayload(value);
        return this;
    }

    public int getPid() {
        if (pid == null) {
            return 0;
        }
        return pid;
    }

    public void setPid(Integer value) {
        this.pid = value;
    }

    public KenProcessStatus withPid(int value) {
        setPid(value);
        return this;
    }

    public long getStartDate() {
        if (startDate == null) {
            return 0;
        }
        return startDate;
    }

    public void setStartDate(Long value) {
        this.startDate = value;
    }

    public KenProcessStatus withStartDate(long value) {
        setStartDate(value);
        return this;
    }

    public long getNbUnexpectedRestarts() {
        if (nbUnexpectedRestarts == null) {
            return 0;
        }
        return nbUnexpectedRestarts;
    }

    public void setNbUnexpectedRestarts(Long value) {
        this.nbUnexpectedRestarts = value;
    }

    public KenProcessStatus withNbUnexpectedRestarts(long value) {
        setNbUnexpectedRestarts(value);
        return this;
    }
}
