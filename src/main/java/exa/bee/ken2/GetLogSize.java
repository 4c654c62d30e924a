/*
 * Names a process and one of its log files as two optional elements in that order. Neither has a
 * default, so an unset one stays null and is left out of the XML.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetLogSize", propOrder = {"name", "logFile"})
public class GetLogSize {

    protected String name;

    protected String logFile;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String value) {
        this.logFile = value;
    }
}
