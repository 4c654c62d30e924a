/*
 * Reports one process: name, status text, payload, process id, start date and unexpected restart
 * count. Each has a setter and a chaining with method, e.g. new
 * KenProcessStatus().withName("a").withPid(42).
 */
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

    // The three numeric fields are primitives, so they start at 0, can never be null and are
    // always written to the XML; a pid or startDate of 0 cannot be told apart from one never set.
    protected int pid;

    protected long startDate;

    protected long nbUnexpectedRestarts;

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

    // Status and payload are free strings with no default, so an unset one is null and left out of
    // the output.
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
        return pid;
    }

    public void setPid(int value) {
        this.pid = value;
    }

    public KenProcessStatus withPid(int value) {
        setPid(value);
        return this;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long value) {
        this.startDate = value;
    }

    public KenProcessStatus withStartDate(long value) {
        setStartDate(value);
        return this;
    }

    public long getNbUnexpectedRestarts() {
        return nbUnexpectedRestarts;
    }

    public void setNbUnexpectedRestarts(long value) {
        this.nbUnexpectedRestarts = value;
    }

    // Returns this, so the whole status can be built in one expression.
    public KenProcessStatus withNbUnexpectedRestarts(long value) {
        setNbUnexpectedRestarts(value);
        return this;
    }
}
