/*
 * Wraps a list of process statuses written as repeated KenProcessStatus elements. The list is made
 * on first access, and the getter returns it live; with no setter, callers add entries through it.
 */
package exa.bee.ken2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KenProcessStatusList", propOrder = {"kenProcessStatus"})
public class KenProcessStatusList {

    @XmlElement(name = "KenProcessStatus")
    protected List<KenProcessStatus> kenProcessStatus;

    public List<KenProcessStatus> getKenProcessStatus() {
        if (kenProcessStatus == null) {
            kenProcessStatus = new ArrayList<KenProcessStatus>();
        }
        return this.kenProcessStatus;
    }
}
