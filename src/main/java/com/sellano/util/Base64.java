package com.sellano.util;

/**
 * Standard Base64 on top of java.util.Base64; decode ignores whitespace and line breaks and
 * returns null for input that is not valid Base64.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String str) {
		try {
			// Whitespace is removed first because the basic decoder rejects it, so keys wrapped
			// over several lines still decode.
			return java.util.Base64.getDecoder().decode(str.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			// Callers get null, not an exception, and must check for it.
			return null;
		}
	}
}
