package com.sellano.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string (platform default charset) as 32 uppercase hex digits.
 */
public class MD5 {
	public String getMD5ofStr(String inbuf) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(inbuf.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "%02X" keeps the leading zero: byte 0x05 gives "05", so the result is always 32
				// characters.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Not expected, as MD5 is required on every Java platform.
			throw new RuntimeException(e);
		}
	}
}
