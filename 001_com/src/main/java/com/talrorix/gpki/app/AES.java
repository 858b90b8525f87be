/*
 * Encrypts strings to lowercase hex with AES under one fixed key, so equal plaintexts give equal
 * ciphertexts, and decrypts them back; Decrypt turns any failure into null instead of throwing.
 */
package com.talrorix.gpki.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pin碼暫存檔用的 AES 加解密 (同一明文得同一密文, 輸出為十六進位字串)
 */
public class AES {

	private static final String KEY = "KdApp-PinCode-Store";

	private static Cipher cipher(int mode) throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of KEY, so AES-128; it is rebuilt
		// with a new Cipher on every call.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	public static String Encrypt(String text) throws Exception {
		return HexFormat.of().formatHex(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return 明文, 不是本類別產生的密文時為 null
	 */
	public static String Decrypt(String hex) {
		try {
			// Odd-length or non-hex input, and bytes whose padding fails after decryption, end
			// here as null.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
