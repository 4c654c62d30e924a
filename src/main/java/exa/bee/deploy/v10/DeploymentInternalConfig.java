package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both children are optional: a null field leaves its element out, and propOrder puts the ciphers
 * first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeploymentInternalConfig", propOrder = {"serverCiphers", "serverCryptographicProtocols"})
public class DeploymentInternalConfig {

    public ServerCiphers serverCiphers;

    public ServerCryptographicProtocols serverCryptographicProtocols;

    /** The cipher suites of the HTTPS servers: those excluded, and those included when any is named. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"exclude", "include"})
    public static class ServerCiphers {
        // Both lists are preset at construction; an empty list writes no elements.
        public List<Cipher> exclude = new ArrayList<Cipher>();
        public List<Cipher> include = new ArrayList<Cipher>();
    }

    /** The protocols of the HTTPS servers (e.g. TLSv1.2): those excluded, and those included when any is named. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"excludeProtocol", "includeProtocol"})
    public static class ServerCryptographicProtocols {
        // Preset like the cipher lists, so the protocol lists are not null after construction.
        public List<CryptographicProtocol> excludeProtocol = new ArrayList<CryptographicProtocol>();
        public List<CryptographicProtocol> includeProtocol = new ArrayList<CryptographicProtocol>();
    }
}
