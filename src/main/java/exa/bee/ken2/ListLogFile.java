/*
 * Carries one optional process name and nothing else; with no default, an unset name stays null
 * and is omitted.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListLogFile", propOrder = {"name"})
public class ListLogFile {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
