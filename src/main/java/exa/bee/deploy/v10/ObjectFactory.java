/*
 * Registers the root elements of the deploy namespace for JAXB. For each of Cipher,
 * CryptographicProtocol and DeploymentInternalConfig it offers a plain constructor call and a
 * wrapper that pairs an instance with its element QName, so the instance can be marshalled as a
 * document root.
 */
package exa.bee.deploy.v10;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Cipher_QNAME = new QName("exa:exa.bee.deploy.v10", "Cipher");
    private final static QName _CryptographicProtocol_QNAME = new QName("exa:exa.bee.deploy.v10", "CryptographicProtocol");
    private final static QName _DeploymentInternalConfig_QNAME = new QName("exa:exa.bee.deploy.v10", "DeploymentInternalConfig");

    public ObjectFactory() {
    }

    public Cipher createCipher() {
        return new Cipher();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.deploy.v10", name = "Cipher")
    public JAXBElement<Cipher> createCipher(Cipher value) {
        // The null scope makes this a global element declaration, not one local to an enclosing
        // type.
        return new JAXBElement<Cipher>(_Cipher_QNAME, Cipher.class, null, value);
    }

    public CryptographicProtocol createCryptographicProtocol() {
        return new CryptographicProtocol();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.deploy.v10", name = "CryptographicProtocol")
    public JAXBElement<CryptographicProtocol> createCryptographicProtocol(CryptographicProtocol value) {
        return new JAXBElement<CryptographicProtocol>(_CryptographicProtocol_QNAME, CryptographicProtocol.class, null, value);
    }

    public DeploymentInternalConfig createDeploymentInternalConfig() {
        return new DeploymentInternalConfig();
    }

    @XmlElementDecl(namespace = "exa:exa.bee.deploy.v10", name = "DeploymentInternalConfig")
    public JAXBElement<DeploymentInternalConfig> createDeploymentInternalConfig(DeploymentInternalConfig value) {
        return new JAXBElement<DeploymentInternalConfig>(_DeploymentInternalConfig_QNAME, DeploymentInternalConfig.class, null, value);
    }

}
