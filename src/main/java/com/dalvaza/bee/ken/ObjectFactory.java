package com.dalvaza.bee.ken;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.dalvaza.bee.ken package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

  private final static QName _KenProcessList_QNAME = new QName("exa:com.dalvaza.bee.ken",
      "KenProcessList");

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package: com.dalvaza.bee.ken
   *
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link KenProcessList }
   *
   */
  public KenProcessList createKenProcessList() {
    return new KenProcessList();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link KenProcessList }
   * {@code >}}
   *
   */
  @XmlElementDecl(namespace = "exa:com.dalvaza.bee.ken", name = "KenProcessList")
  public JAXBElement<KenProcessList> createKenProcessList(KenProcessList value) {
    // A null scope declares the element as global, so it can appear as a document root.
    return new JAXBElement<KenProcessList>(_KenProcessList_QNAME, KenProcessList.class, null, value);
  }

  /**
   * Same namespace as KenProcessList; this QName must stay in step with the declaration on
   * createKenAgent.
   */
  private final static QName _KenAgent_QNAME = new QName("exa:com.dalvaza.bee.ken", "KenAgent");

  public KenAgent createKenAgent() {
    return new KenAgent();
  }

  /**
   * Lets JAXB marshal and unmarshal KenAgent under this element name without a root annotation on
   * that class.
   */
  @XmlElementDecl(namespace = "exa:com.dalvaza.bee.ken", name = "KenAgent")
  public JAXBElement<KenAgent> createKenAgent(KenAgent value) {
    return new JAXBElement<KenAgent>(_KenAgent_QNAME, KenAgent.class, null, value);
  }
}
