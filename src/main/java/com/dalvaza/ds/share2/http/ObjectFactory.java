package com.dalvaza.ds.share2.http;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.dalvaza.ds.share2.http package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ShareFLIS_QNAME = new QName("jexa:com.dalvaza.ds.share2.http", "ShareFLIS");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dalvaza.ds.share2.http
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ShareFLIS}
     * 
     */
    public ShareFLIS createShareFLIS() {
        return new ShareFLIS();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ShareFLIS }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "jexa:com.dalvaza.ds.share2.http", name = "ShareFLIS")
    public JAXBElement<ShareFLIS> createShareFLIS(ShareFLIS value) {
        // A null scope makes this a global element declaration rather than one local to another
        // type.
        return new JAXBElement<ShareFLIS>(_ShareFLIS_QNAME, ShareFLIS.class, null, value);
    }

}
