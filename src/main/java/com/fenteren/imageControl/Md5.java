package com.fenteren.imageControl;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits, e.g. for cache keys and disc cache file names.
 */
public final class Md5 {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private Md5() {
	}

	/**
	 * Hashes the UTF-8 bytes of the string.
	 */
	public static String encode(String string) {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime must provide MD5.
			throw new IllegalStateException(e);
		}
		final byte[] hash = digest.digest(string.getBytes(UTF_8));
		final char[] hex = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			hex[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0x0f];
		}
		return new String(hex);
	}
}
