/*
 * Holds its entries as repeated KeyValue elements in list order; the list is created on the first
 * getter call and returned live, so entries are added or removed through it.
 */
package exa.bee.ken2;

import exa.bee.KeyValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Environment variables of a process description. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValueList", propOrder = {"keyValue"})
public class KeyValueList {

    @XmlElement(name = "KeyValue")
    protected List<KeyValue> keyValue;

    public List<KeyValue> getKeyValue() {
        if (keyValue == null) {
            keyValue = new ArrayList<KeyValue>();
        }
        return this.keyValue;
    }
}
