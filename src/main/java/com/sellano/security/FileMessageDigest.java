package com.sellano.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum and length of a stream's contents, used to name image files.
 */
public class FileMessageDigest {
	public static class FileMd5Info {
		/** 32 lowercase hex digits. */
		public String md5;
		/** Number of bytes read. */
		public int fileLen;
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static FileMd5Info md5sum(InputStream is) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// MD5 is required on every Java platform; wrapping keeps the method's only checked
			// exception IOException.
			throw new IOException(e);
		}
		FileMd5Info info = new FileMd5Info();
		try {
			byte[] buffer = new byte[4096];
			int numRead;
			while ((numRead = is.read(buffer)) != -1) {
				md.update(buffer, 0, numRead);
				// An int count, so it holds streams up to 2^31 - 1 bytes.
				info.fileLen += numRead;
			}
		} finally {
			// Closed even when a read throws.
			is.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// Two digits per byte, leading zero kept: 0x0a gives "0a", 16 bytes give 32
			// characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		info.md5 = sb.toString();
		return info;
	}
}
