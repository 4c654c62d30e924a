/*
 * Encrypts and decrypts configuration strings with an optional RSAUtil2 and passes strings through
 * unchanged when no key pair is loaded. Keys come either from PEM files under the NGDATADIR
 * security directory or from base64 settings read through Queen. The gateway helpers read
 * gateway.* settings, decrypt the stored password with decrypt, and install the result as forced
 * basic auth on an HttpClientWrapper.
 */
package com.dalvaza.bee;

import com.dalvaza.crypto.RSAUtil2;
import com.dalvaza.io.HttpClientWrapper;

import java.io.File;

public class ConfigCryptoHelper {
    private RSAUtil2 util;

    public static ConfigCryptoHelper fromSecurityDir() throws Exception {
        final RSAUtil2 util = RSAUtil2.fromPEMFiles(
        new File(System.getenv("NGDATADIR") + "/security/conf.key"),
        new File(System.getenv("NGDATADIR") + "/security/conf.pub"));
        return new ConfigCryptoHelper(util);
    }

    /**
     * Only the public key setting decides whether crypto is enabled; any failure while building
     * the util becomes an unchecked RuntimeException.
     */
    public static ConfigCryptoHelper mainInstance() {
        final String base64PublicData = Queen.getStringKey("configPublicKey", null);
        final String base64PrivateData = Queen.getStringKey("configPrivateKey", null);
        if (base64PublicData == null)
            return new ConfigCryptoHelper(null);

        try {
            final RSAUtil2 util = RSAUtil2.fromBase64EncodedPEMData(base64PrivateData, base64PublicData);
            return new ConfigCryptoHelper(util);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private ConfigCryptoHelper(RSAUtil2 util) {
        this.util = util;
    }

    /**
     * Falls back to the input on any decryption error, so a value stored in clear comes back as
     * is.
     */
    public String decrypt(String password) {
        if (this.util == null) {
            return password;
        }
        try {
            return this.util.decrypt(password);
        } catch(Exception e) {
            return password;
        }
    }

    /**
     * Unlike decrypt, a decryption failure propagates to the caller.
     */
    public String decryptIfEncrypted(String password) throws Exception {
        if (this.util == null) {
            return password;
        }
        return this.util.decrypt(password);
    }

    public String encrypt(String password) throws Exception {
        if (this.util == null) {
            return password;
        }
        return this.util.encrypt(password);
    }

    public void enableGatewayAuthentication(HttpClientWrapper wrapper) {
        enableGatewayAuthentication(wrapper,
                                    Queen.getMandatoryStringKey("gateway.host"),
                                    Queen.getMandatoryIntKey("gateway.port"));
    }

    public void enableGatewayAuthentication(HttpClientWrapper wrapper, String host, int port) {
        // Login and password are read at call time, so changed settings apply on the next call.
        wrapper.setForcedBasicAuth(host,
                                   port,
                                   getClearGatewayLogin(),
                                   getClearGatewayPassword());
    }

    public String getClearGatewayLogin() {
        return Queen.getStringKey("gateway.login", null);
    }

    public String getClearGatewayPassword() {
        final String encrypted = Queen.getStringKey("gateway.password", null);
        if (encrypted == null) {
            return null;
        }
        return decrypt(encrypted);
    }

    public boolean isGatewaySSL() {
        // True only for the exact string https; a missing setting defaults to http.
        return Queen.getStringKey("gateway.scheme", "http").equals("https");
    }

    public static void main(String args[]) throws Exception {
        if (args.length < 2) {
            System.out.println("com.dalvaza.bee.ConfigCryptoHelper [encrypt|decrypt] string");
            return;
        }
        // Any first argument other than encrypt decrypts, and both branches use the file-based
        // keys.
        if (args[0].equals("encrypt")) {
            System.out.println(ConfigCryptoHelper.fromSecurityDir().encrypt(args[1]));
        } else {
            System.out.println(ConfigCryptoHelper.fromSecurityDir().decrypt(args[1]));
        }
    }
}
