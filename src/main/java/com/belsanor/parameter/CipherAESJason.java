/*
 * Lazily builds one AES encrypt-mode cipher and returns that shared instance on every call;
 * ParameterEncryptor locks it around each doFinal.
 */
package com.belsanor.parameter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 128 bit cipher instance
 */
final class CipherAESJason {
	private static Cipher cipherBot = null;
	
	/**
	 * Synchronized so concurrent first calls create only one cipher.
	 */
	protected final static synchronized Cipher get() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		if (cipherBot==null) {
			double[] id = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}; // 16 bytes
			byte[] supersecret = new byte[id.length];
			
			for(int n=0;n<id.length;n++) {
				int ii = (int)(id[n]/3.141592653589793+0.5);
				supersecret[n] = (byte)ii;
			}
			
			// The 16 derived bytes are used directly as the raw key, giving a 128-bit AES key
			// without a key generator.
			SecretKeySpec skeySpec = new SecretKeySpec(supersecret, "AES");
			
			cipherBot = Cipher.getInstance("AES");
			cipherBot.init(Cipher.ENCRYPT_MODE, skeySpec);
		}
		
		return cipherBot;
	}
}
