/*
 * Binds an ordered list of JBeegistryUpdateEntry elements. The field starts null and is created on
 * first access through the getter, which both with methods use.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JBeegistryUpdate", propOrder = {"jBeegistryUpdateEntry"})
public class JBeegistryUpdate {

    // Marshalling while the field is still null writes no entries, the same as an empty list.
    @XmlElement(name = "JBeegistryUpdateEntry")
    protected List<JBeegistryUpdateEntry> jBeegistryUpdateEntry;

    public List<JBeegistryUpdateEntry> getJBeegistryUpdateEntry() {
        if (jBeegistryUpdateEntry == null) {
            jBeegistryUpdateEntry = new ArrayList<JBeegistryUpdateEntry>();
        }
        return this.jBeegistryUpdateEntry;
    }

    // Each value is appended after any entries already present; passing the same entry twice lists
    // it twice.
    public JBeegistryUpdate withJBeegistryUpdateEntry(JBeegistryUpdateEntry... values) {
        for (JBeegistryUpdateEntry value : values) {
            getJBeegistryUpdateEntry().add(value);
        }
        return this;
    }

    // Adds the whole collection with addAll, so a null collection throws NullPointerException
    // before anything is added.
    public JBeegistryUpdate withJBeegistryUpdateEntry(java.util.Collection<JBeegistryUpdateEntry> values) {
        getJBeegistryUpdateEntry().addAll(values);
        return this;
    }
}
