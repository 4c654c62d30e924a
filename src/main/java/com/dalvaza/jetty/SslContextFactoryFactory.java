/*
 * Builds, on each call, a Jetty server-side SslContextFactory from an in-memory PKCS12 key store
 * that holds the key and its certificate under the alias server.
 */
package com.dalvaza.jetty;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SslContextFactoryFactory {
    /** An HTTPS server context serving one key and its certificate. */
    public static SslContextFactory create(PrivateKey key, X509Certificate certificate) throws Exception {
        String password = Long.toHexString(Double.doubleToLongBits(Math.random()));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty store, which setKeyEntry needs.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", key, password.toCharArray(), new Certificate[] {certificate});
        SslContextFactory.Server factory = new SslContextFactory.Server();
        factory.setKeyStore(keyStore);
        factory.setKeyStorePassword(password);
        return factory;
    }
}
