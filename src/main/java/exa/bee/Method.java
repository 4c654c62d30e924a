/*
 * Describes one named operation: name, inputClass, outputClass and description go out as
 * attributes and its Parameter list as child elements, which is why propOrder names only
 * parameter. JAXB reads the public fields directly. The with methods call the setters and return
 * this, so a whole Method can be built in one expression.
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
@XmlType(name = "Method", propOrder = {"parameter"})
public class Method {

    @XmlAttribute(name = "name")
    public String name;

    @XmlAttribute(name = "inputClass")
    public String inputClass;

    @XmlAttribute(name = "outputClass")
    public String outputClass;

    @XmlAttribute(name = "description")
    public String description;

    // Starts as an empty list, and getParameter recreates it if the public field is set to null,
    // so callers can append without a null check.
    @XmlElement(name = "Parameter")
    public List<Parameter> parameter = new ArrayList<Parameter>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Method withName(String value) {
        setName(value);
        return this;
    }

    public String getInputClass() {
        return inputClass;
    }

    public void setInputClass(String value) {
        this.inputClass = value;
    }

    public Method withInputClass(String value) {
        setInputClass(value);
        return this;
    }

    public String getOutputClass() {
        return outputClass;
    }

    public void setOutputClass(String value) {
        this.outputClass = value;
    }

    public Method withOutputClass(String value) {
        setOutputClass(value);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Method withDescription(String value) {
        setDescription(value);
        return this;
    }

    public List<Parameter> getParameter() {
        if (parameter == null) {
            parameter = new ArrayList<Parameter>();
        }
        return this.parameter;
    }

    // Each call appends after any Parameter already present; calling withParameter twice with the
    // same objects lists them twice.
    public Method withParameter(Parameter... values) {
        for (Parameter value : values) {
            getParameter().add(value);
        }
        return this;
    }

    // Goes through getParameter so that a nulled field is recreated before addAll runs.
    public Method withParameter(java.util.Collection<Parameter> values) {
        getParameter().addAll(values);
        return this;
    }
}
