package com.dalvaza.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA signatures (SHA256withRSA) of strings, with a key pair given as PEM data: the private key in
 * PKCS#8, the public key in X.509. The keys are read when first used: a key that is not a PEM RSA
 * key makes sign or verify throw an InvalidKeyException. Signatures are base64.
 */
public class RSAUtil {
    private final byte[] privatePem;
    private final byte[] publicPem;
    /**
     * Replaceable with setBase64 to change how signatures are encoded and decoded.
     */
    private Base64 base64 = new Base64();

    /**
     * Only stores the bytes; nothing is parsed here.
     */
    public RSAUtil(byte[] privatePem, byte[] publicPem) throws Exception {
        this.privatePem = privatePem;
        this.publicPem = publicPem;
    }

    public void setBase64(Base64 base64) {
        this.base64 = base64;
    }

    public String sign(String data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        try {
            // The key is parsed again on every call.
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(body(privatePem))));
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new InvalidKeyException("not a PEM RSA private key", e);
        }
        // The data is signed as UTF-8 bytes; verify encodes the same way, so both sides must hold
        // the same string.
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return base64.encodeToString(signature.sign());
    }

    public boolean verify(String data, String signed) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        try {
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(body(publicPem))));
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new InvalidKeyException("not a PEM RSA public key", e);
        }
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // The signature is base64-decoded first; one that does not decode to a well-formed RSA
        // signature may throw SignatureException instead of returning false.
        return signature.verify(base64.decode(signed));
    }

    private static byte[] body(byte[] pem) throws InvalidKeyException {
        String text = new String(pem, StandardCharsets.US_ASCII);
        // Bytes without a BEGIN marker, such as a raw DER key, are rejected before any decoding.
        if (!text.contains("-----BEGIN ")) {
            throw new InvalidKeyException("not a PEM key");
        }
        return RSAUtil2.pemBody(text);
    }
}
