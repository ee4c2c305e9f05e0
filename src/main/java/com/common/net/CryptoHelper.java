package com.common.net;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request body with the user's session key (AES, keyed by the MD5 of the key text),
 * giving Base64 text; encode then makes that text safe to send as the "v" parameter.
 */
public class CryptoHelper {

	private final SecretKeySpec key;

	public CryptoHelper(String keyText) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(keyText.getBytes("UTF-8"));
		key = new SecretKeySpec(digest, "AES");
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
	}

	public static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	public static String decode(String text) throws Exception {
		return URLDecoder.decode(text, "UTF-8");
	}
}
