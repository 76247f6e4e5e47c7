/*
 * Lazily builds one AES cipher in encrypt mode and returns that same instance on every later call.
 * Bytes from a fixed table seed a SHA1PRNG generator, which drives a 128-bit AES key generator
 * whose key initialises the cipher.
 */
package com.belsanor.parameter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared AES cipher instance
 */
final class CipherAES128 {
	
	private static Cipher cipherBot = null;
	
	/**
	 * Synchronized so concurrent first calls build only one cipher; the instance is shared
	 * afterwards, so callers must lock it around doFinal.
	 */
	protected final static synchronized Cipher get() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		if (cipherBot==null) {
			double[] id = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}; // 16 bytes
			byte[] supersecret = new byte[id.length];
			
			for(int n=0;n<id.length;n++) {
				int ii = (int)( id[n]/3.141592653589793+0.5 );
				supersecret[n] = (byte)ii;
			}
			
			SecureRandom secrand = SecureRandom.getInstance("SHA1PRNG");
				secrand.setSeed(supersecret);

			KeyGenerator keygen = KeyGenerator.getInstance("AES");
				keygen.init(128, secrand);
			
			byte[] rawKey = keygen.generateKey().getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			cipherBot = Cipher.getInstance("AES");
				cipherBot.init(Cipher.ENCRYPT_MODE, skeySpec);
		}
		
		return cipherBot;
	}
}
