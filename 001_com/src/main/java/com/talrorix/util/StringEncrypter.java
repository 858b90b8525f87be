/*
 * Encrypts and decrypts UTF-8 strings with a DES key built from the given key string under the
 * given scheme, and carries the ciphertext as Base64 text. The constructor prepares one cipher for
 * each direction. encrypt and decrypt reuse those ciphers and are synchronized because a Cipher
 * instance keeps state between calls. Every failure, from key setup to padding, surfaces as
 * EncryptionException.
 */
package com.talrorix.util;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 與公文伺服器交換資料用的加解密 (DES, 密文為 Base64)
 */
public class StringEncrypter {

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public StringEncrypter(String scheme, String key) throws EncryptionException {
		try {
			// DESKeySpec uses the first 8 bytes of the UTF-8 key and rejects a shorter key; that
			// rejection becomes EncryptionException.
			KeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
			SecretKey secretKey = SecretKeyFactory.getInstance(scheme).generateSecret(keySpec);
			encryptCipher = Cipher.getInstance(scheme);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			decryptCipher = Cipher.getInstance(scheme);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public synchronized String encrypt(String text) throws EncryptionException {
		try {
			return Base64.getEncoder().encodeToString(encryptCipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public synchronized String decrypt(String text) throws EncryptionException {
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so Base64 text wrapped over several lines still decodes.
			return new String(decryptCipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public static class EncryptionException extends Exception {

		private static final long serialVersionUID = 1L;

		public EncryptionException(Throwable cause) {
			super(cause);
		}
	}
}
