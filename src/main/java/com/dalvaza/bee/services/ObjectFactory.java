/*
 * Serves as the JAXB registry for this package, letting JAXB create five service classes and wrap
 * each in a root element under the namespace jexa:com.dalvaza.bee.services. Each class has a plain
 * factory method and an @XmlElementDecl method. That method pairs the instance with a fixed QName
 * whose local name equals the class's simple name.
 */
package com.dalvaza.bee.services;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
  /**
   * Each QName constant is built once and shared by every wrapper created for that type.
   */
  private final static QName _BeegistryUpdater_QNAME = new QName("jexa:com.dalvaza.bee.services", "BeegistryUpdater");

  public ObjectFactory() {
  }

  public BeegistryUpdater createBeegistryUpdater() {
    return new BeegistryUpdater();
  }

  /**
   * The wrapper methods share the names createGetStatus and createSchema and differ only by
   * parameter type, so Java overloading picks the method from the argument's class.
   */
  @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.services", name = "BeegistryUpdater")
  public JAXBElement<BeegistryUpdater> createGetStatus(BeegistryUpdater value) {
    // A null scope makes this a global element declaration, so BeegistryUpdater can appear as a
    // document root.
    return new JAXBElement<BeegistryUpdater>(_BeegistryUpdater_QNAME, BeegistryUpdater.class, null, value);
  }

  private final static QName _ProfilingServlet_QNAME = new QName("jexa:com.dalvaza.bee.services", "ProfilingServlet");

  public ProfilingServlet createProfilingServlet() {
    return new ProfilingServlet();
  }

  @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.services", name = "ProfilingServlet")
  public JAXBElement<ProfilingServlet> createGetStatus(ProfilingServlet value) {
    return new JAXBElement<ProfilingServlet>(_ProfilingServlet_QNAME, ProfilingServlet.class, null, value);
  }

  private final static QName _IsAliveServlet_QNAME = new QName("jexa:com.dalvaza.bee.services", "IsAliveServlet");

  public IsAliveServlet createIsAliveServlet() {
    return new IsAliveServlet();
  }

  @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.services", name = "IsAliveServlet")
  public JAXBElement<IsAliveServlet> createSchema(IsAliveServlet value) {
    return new JAXBElement<IsAliveServlet>(_IsAliveServlet_QNAME, IsAliveServlet.class, null, value);
  }
  /**
   * The local name keeps the capital L, so a root element Log4EService in this namespace maps to
   * that class through this declaration.
   */
  private final static QName _Log4EService_QNAME = new QName("jexa:com.dalvaza.bee.services", "Log4EService");

  public Log4EService createLog4EService() {
    return new Log4EService();
  }

  @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.services", name = "Log4EService")
  public JAXBElement<Log4EService> createSchema(Log4EService value) {
    return new JAXBElement<Log4EService>(_Log4EService_QNAME, Log4EService.class, null, value);
  }

  private final static QName _DalvazaWebIsAliveServlet_QNAME = new QName("jexa:com.dalvaza.bee.services", "DalvazaWebIsAliveServlet");

  public DalvazaWebIsAliveServlet createDalvazaWebIsAliveServlet() {
    return new DalvazaWebIsAliveServlet();
  }

  @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.services", name = "DalvazaWebIsAliveServlet")
  public JAXBElement<DalvazaWebIsAliveServlet> createSchema(DalvazaWebIsAliveServlet value) {
    return new JAXBElement<DalvazaWebIsAliveServlet>(_DalvazaWebIsAliveServlet_QNAME, DalvazaWebIsAliveServlet.class, null, value);
  }
}
