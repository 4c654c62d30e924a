/*
 * JAXB mapping for an application packaged as a war: each public field is an XML attribute, and
 * the key-value list maps to KeyValue child elements in the exa:exa.bee namespace.
 */
package com.dalvaza.bee;

import exa.bee.KeyValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes an application packaged as a war.
 *
 */
@XmlRootElement
@XmlType(name = "WarDescriptor", propOrder = {
        "keyValue"
})
public class WarDescriptor {


    @XmlAttribute
    public String warPath;

    // Stays "webapp" when the attribute is absent.
    @XmlAttribute
    public String applicationId = "webapp";

    @XmlAttribute
    public String displayName;

    @XmlAttribute
    public String description;

    @XmlAttribute
    public String thumbnailPath;

    @XmlAttribute
    public String extraClassPath;

    @XmlAttribute
    public String serviceGroup;

    @XmlAttribute
    public String extraJarPath;

    @XmlElement(name = "KeyValue", namespace = "exa:exa.bee", required = true)
    protected List<KeyValue> keyValue;

    // The list is created on first access, so callers never get null and can add to the returned
    // list directly.
    public List<KeyValue> getKeyValue() {
        if(keyValue == null) {
            keyValue = new ArrayList<KeyValue>();
        }
        return keyValue;
    }

}
