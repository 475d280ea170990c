package com.cyreno.plugin;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// A simple encoder/decoder using a hard-coded RSA key pair for public-key encryption
public class RsaCipher {
	private static RsaCipher instance;

	public static RsaCipher getInstance(){
		if (instance == null){
			instance = new RsaCipher();
			try {
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
				privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
			}
			catch (Exception e){
				Log.e(RsaCipher.class.getName(), e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	private static PublicKey publicKey;
	private static PrivateKey privateKey;

	public String encrypt(String plainText){
		byte[] cipherData;
		try {
			// The prefix lets decrypt() recognise a correctly decrypted value
			byte[] plainData = ("_PADDING_" + plainText).getBytes(Charset.forName("UTF-8"));
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			cipherData = cipher.doFinal(plainData);
		} catch (Exception e) {
			Log.e(RsaCipher.class.getName(), e.getMessage(), e);
			throw new RuntimeException(e);
		}
        return Base64.encodeToString(cipherData, 0);
	}

	public String decrypt(String cipherText){
		byte[] cipherData = Base64.decode(cipherText, 0);
		byte[] plainData;
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			plainData = cipher.doFinal(cipherData);
		} 
		catch (NoSuchAlgorithmException
				| NoSuchPaddingException
				| BadPaddingException
				| IllegalBlockSizeException
				| InvalidKeyException e) {
			Log.e(RsaCipher.class.getName(), e.getMessage(), e);
			return null;
		}
		String decrypted = new String(plainData, Charset.forName("UTF-8"));
		if (decrypted.startsWith("_PADDING_")) {
			decrypted = decrypted.replaceFirst("_PADDING_", "");
		} else {
			Log.e(RsaCipher.class.getName(), "Could not decrypt back to plain text");
			return null;
		}

		return decrypted;
	}

	// Placeholder: X.509 DER-encoded RSA public key
	private static byte[] publicKeyBytes = new byte[] {
	};

	// Placeholder: PKCS#8 DER-encoded RSA private key
	private static byte[] privateKeyBytes = new byte[] {
	};
}
