package com.dalvaza.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA encryption of short strings (passwords) with a key pair in PEM files: the private key in
 * PKCS#8 ("BEGIN PRIVATE KEY") and the public key in X.509 ("BEGIN PUBLIC KEY"), as
 * {@code openssl genpkey} and {@code openssl pkey -pubout} write them. Encrypted strings are base64.
 */
public class RSAUtil2 {
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private RSAUtil2(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * Both files are read as ASCII text, which is what PEM is.
     */
    public static RSAUtil2 fromPEMFiles(File privateKeyFile, File publicKeyFile) throws Exception {
        return fromPEM(new String(Files.readAllBytes(privateKeyFile.toPath()), StandardCharsets.US_ASCII),
                new String(Files.readAllBytes(publicKeyFile.toPath()), StandardCharsets.US_ASCII));
    }

    /** Keys given as the base64 of their PEM files; a null private key only encrypts. */
    public static RSAUtil2 fromBase64EncodedPEMData(String privateKeyData, String publicKeyData) throws Exception {
        // Only this path accepts a null private key; decrypt then fails for lack of a key.
        return fromPEM(privateKeyData == null ? null : new String(Base64.decodeBase64(privateKeyData), StandardCharsets.US_ASCII),
                new String(Base64.decodeBase64(publicKeyData), StandardCharsets.US_ASCII));
    }

    private static RSAUtil2 fromPEM(String privatePem, String publicPem) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The private key is parsed here, so a bad key fails at creation, not at first use.
        PrivateKey privateKey = privatePem == null ? null
                : factory.generatePrivate(new PKCS8EncodedKeySpec(pemBody(privatePem)));
        return new RSAUtil2(privateKey, factory.generatePublic(new X509EncodedKeySpec(pemBody(publicPem))));
    }

    static byte[] pemBody(String pem) {
        // Strips every "-----BEGIN ...-----" and "-----END ...-----" line and all whitespace, then
        // decodes the rest to DER. A "BEGIN RSA PRIVATE KEY" body is stripped the same way but is
        // not PKCS#8, so generatePrivate rejects it.
        return Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    public String encrypt(String clear) throws Exception {
        // PKCS#1 v1.5 padding allows at most the key size minus 11 bytes of UTF-8: 245 bytes for a
        // 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeBase64String(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Read back as UTF-8, matching encrypt.
        return new String(cipher.doFinal(Base64.decodeBase64(encrypted)), StandardCharsets.UTF_8);
    }
}
