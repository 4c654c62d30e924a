/*
 * JAXB registry that creates TokenExample instances, either bare or wrapped in a JAXBElement named
 * TokenExample in the jexa token namespace, so the service object can be marshalled as a root
 * element.
 */
package com.dalvaza.bee.samples.flisservice.token;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

   private final static QName _TokenExample_QNAME = new QName("jexa:com.dalvaza.bee.services.token", "TokenExample");

   public TokenExample createTokenExample() {
      return new TokenExample();
   }

   @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.services.token", name = "TokenExample")
   public JAXBElement<TokenExample> createTokenExample(TokenExample value) {
      return new JAXBElement<TokenExample>(_TokenExample_QNAME, TokenExample.class, null, value);
   }

}
