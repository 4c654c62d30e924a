/*
 * Binds a named schema with its list of Method children. The name is an attribute and each Method
 * is nested in list order; SchemaList groups several of these.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Schema", propOrder = {"method"})
public class Schema {

    @XmlAttribute(name = "name")
    public String name;

    @XmlElement(name = "Method")
    public List<Method> method = new ArrayList<Method>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Schema withName(String value) {
        setName(value);
        return this;
    }

    // Lazily recreates the list if the public field was set to null; both with methods add through
    // here.
    public List<Method> getMethod() {
        if (method == null) {
            method = new ArrayList<Method>();
        }
        return this.method;
    }

    public Schema withMethod(Method... values) {
        for (Method value : values) {
            getMethod().add(value);
        }
        return this;
    }

    // Copies the collection's current elements into this list, so later changes to that collection
    // do not reach it.
    public Schema withMethod(java.util.Collection<Method> values) {
        getMethod().addAll(values);
        return this;
    }
}
