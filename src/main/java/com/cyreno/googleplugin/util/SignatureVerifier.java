/*
 * Checks that signed purchase data matches a signature, using an RSA public key given as Base64
 * text. verifyPurchase decodes the key, then verifySignature decodes the Base64 signature and runs
 * a SHA1withRSA check over the data's bytes. Success is silent and each rejection is an exception,
 * so callers have no return value to check.
 */
package com.cyreno.googleplugin.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public static PublicKey decodePublicKey(String base64PublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The decoded bytes must be an X.509 encoding of an RSA public key, otherwise
        // generatePublic throws InvalidKeySpecException.
        byte[] decodedKey = Base64.decode(base64PublicKey, 0);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    public static void verifyPurchase(String base64PublicKey, String signedData, String signature) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        PublicKey key = decodePublicKey(base64PublicKey);
        verifySignature(key, signedData, signature);
    }

    public static void verifySignature(PublicKey publicKey, String signedData, String signature) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException exception) {
            throw new SignatureException("Base64 decoding failed.");
        }

        Signature signatureObject = Signature.getInstance("SHA1withRSA");
        signatureObject.initVerify(publicKey);
        signatureObject.update(signedData.getBytes());

        if (!signatureObject.verify(signatureBytes))
            throw new SignatureException("Signature verification failed.");
    }
}
