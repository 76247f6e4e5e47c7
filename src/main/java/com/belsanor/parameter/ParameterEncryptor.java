/*
 * Encrypts a string with the shared cipher from CipherAESJason and returns the ciphertext as
 * uppercase hex, or null on any failure.
 */
package com.belsanor.parameter;

import javax.crypto.Cipher;

/**
 * Encrypt parameters
 */
final class ParameterEncryptor {
	private static final String HEX = "0123456789ABCDEF";

	protected final static String encrypt(String cleartext) {
		try {
			Cipher cipher = CipherAESJason.get(); // <<- use static instance
			
			byte[] result;
			// Shared across threads, so doFinal runs under the cipher's lock.
			synchronized (cipher) {
				result = cipher.doFinal(cleartext.getBytes());
			}
			
			return toHex(result);
		} catch(Throwable e) {
			return null; // never send it in clear text
		}
	}
	
	private static final String toHex(byte[] buffer) {
		if (buffer != null) {
			StringBuffer result = new StringBuffer(2*buffer.length);
			for (int i = 0; i < buffer.length; i++) {
				// Masking drops sign extension; byte 0x3C becomes "3C".
				result.append(HEX.charAt((buffer[i]>>4)&0x0f)).append(HEX.charAt(buffer[i]&0x0f));
			}
			
			return result.toString();
		} else {
			return null;
		}
	}
}
