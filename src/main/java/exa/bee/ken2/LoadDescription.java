/*
 * Batches process descriptions as repeated KenProcessDescription elements in list order; the list
 * is created lazily and returned live.
 */
package exa.bee.ken2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoadDescription", propOrder = {"kenProcessDescription"})
public class LoadDescription {

    @XmlElement(name = "KenProcessDescription")
    protected List<KenProcessDescription> kenProcessDescription;

    public List<KenProcessDescription> getKenProcessDescription() {
        if (kenProcessDescription == null) {
            kenProcessDescription = new ArrayList<KenProcessDescription>();
        }
        return this.kenProcessDescription;
    }

    // addAll appends after existing entries and keeps duplicates; a null collection throws
    // NullPointerException, and an empty one still forces the list into existence.
    public LoadDescription withKenProcessDescription(java.util.Collection<KenProcessDescription> values) {
        getKenProcessDescription().addAll(values);
        return this;
    }
}
