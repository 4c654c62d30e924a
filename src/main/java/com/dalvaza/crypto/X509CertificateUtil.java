/*
 * Loads an RSA private key and its X.509 certificate from two PEM resources when constructed, and
 * keeps both for the getters.
 */
package com.dalvaza.crypto;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/** A private key (PKCS#8 PEM) and its X.509 certificate (PEM), e.g. of an HTTPS server. */
public class X509CertificateUtil {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public X509CertificateUtil(URL keyPem, URL certificatePem) throws Exception {
        String pem;
        try (InputStream in = keyPem.openStream()) {
            // PEM is ASCII text, so US-ASCII decoding keeps it byte for byte.
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        // Only RSA keys are accepted here, and RSAUtil2.pemBody must return the PKCS#8 DER bytes;
        // any other key type makes generatePrivate throw.
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(RSAUtil2.pemBody(pem)));
        try (InputStream in = certificatePem.openStream()) {
            // The factory parses the first certificate in the stream, in PEM or DER form.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
