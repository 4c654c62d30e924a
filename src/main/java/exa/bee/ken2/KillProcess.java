/*
 * Carries only a process name as one optional element; with no default, an unset name is null and
 * omitted.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KillProcess", propOrder = {"name"})
public class KillProcess {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
