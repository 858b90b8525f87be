/*
 * Wraps the JDK Base64 codec: encoding gives a single line with padding, and decoding uses the
 * MIME decoder, which skips line breaks and other characters outside the alphabet.
 */
package com.talrorix.gpki.app;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (標準字母, 補齊, 單行), 解碼時略過空白與換行
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
