/*
 * JAXB type RegisterProcess declares no fields of its own; its XML content comes only from the
 * inherited KenProcessDescription properties.
 */
package exa.bee.ken2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterProcess", propOrder = {})
public class RegisterProcess extends KenProcessDescription {
}
