/*
 * Binds an ordered list of Schema elements. The public field starts as an empty list, and
 * getSchema recreates it if it was nulled.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaList", propOrder = {"schema"})
public class SchemaList {

    @XmlElement(name = "Schema")
    public List<Schema> schema = new ArrayList<Schema>();

    public List<Schema> getSchema() {
        if (schema == null) {
            schema = new ArrayList<Schema>();
        }
        return this.schema;
    }

    // Appends in argument order, after entries already present, and returns this so calls can
    // chain.
    public SchemaList withSchema(Schema... values) {
        for (Schema value : values) {
            getSchema().add(value);
        }
        return this;
    }

    public SchemaList withSchema(java.util.Collection<Schema> values) {
        getSchema().addAll(values);
        return this;
    }
}
