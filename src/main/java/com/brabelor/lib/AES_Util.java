/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the cipher
 * text as Base64 through Base64Coder. Each call builds a fresh key spec and Cipher, so calls share
 * no cipher state.
 */
package com.brabelor.lib;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES_Util {
	
	  public static String key = "REPLACE_WITH_32_BYTE_AES_KEY_001";
	  public static String key2 = "REPLACE_WITH_32_BYTE_AES_KEY_002";
	  
	  /**
	   * Decryption uses only key and never key2.
	   */
	  public static String decrypt(String combine) throws Exception {

		  SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes(), "AES");

		  Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
		  cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
		  
		  return new String(cipher.doFinal( Base64Coder.decode(combine) ));
	  }
	  
	  public static String encrypt(String combine) throws Exception {
		  return AES_Util.encrypt(combine, false);
	  }
	  
	  /**
	   * When keys is true, key2 is used; when it is false, key is used, which is also what the
	   * one-argument overload picks.
	   */
	  public static String encrypt(String combine, boolean keys) throws Exception {

			SecretKeySpec sKeySpec = null;
			
			if (keys) {
				sKeySpec = new SecretKeySpec(key2.getBytes(), "AES");
			} else {
				sKeySpec = new SecretKeySpec(key.getBytes(), "AES");
			}

			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);

			byte[] cipherText = cipher.doFinal(combine.getBytes());
			return new String( Base64Coder.encode(cipherText) );
		}
}
