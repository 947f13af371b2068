/*
 * Hashes text with SHA-1 into a hex string.
 */
package com.zaltevo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSha1 {

	/**
	 * SHA-1 of the UTF-8 text, as 40 lower-case hex digits.
	 */
	public static String Sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] hash = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// Masking and two-digit padding turn each of the 20 bytes into exactly two digits, for
			// example 0x0a into "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
