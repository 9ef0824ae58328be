/*
 * Both public methods decode the key, set up a PKCS1 cipher and pass the data to doBlocks.
 * doBlocks cuts the data into fixed-size chunks, runs each chunk through doFinal and joins the
 * results; the block size is the only thing that differs between the two directions.
 */
package com.sellano.security;

import com.sellano.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a Base64 X.509 public key, "RSA/ECB/PKCS1Padding", processing data in blocks: modulus
 * bytes minus 11 when encrypting (117 for 1024 bits), whole modulus bytes when decrypting (128).
 */
public class RSA {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
		RSAPublicKey publicKey = getPublicKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 v1.5 padding takes 11 bytes of each modulus-sized block.
		return doBlocks(cipher, data, modulusBytes(publicKey) - 11);
	}

	/**
	 * Decrypts data signed (encrypted) with the matching private key.
	 */
	public static byte[] decryptByPublicKey(byte[] data, String key) throws Exception {
		RSAPublicKey publicKey = getPublicKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		return doBlocks(cipher, data, modulusBytes(publicKey));
	}

	private static RSAPublicKey getPublicKey(String key) throws Exception {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(key));
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
	}

	private static int modulusBytes(RSAPublicKey key) {
		// This rounds the bit length up to whole bytes: 1024 bits gives (1024+7)/8 = 128.
		return (key.getModulus().bitLength() + 7) / 8;
	}

	private static byte[] doBlocks(Cipher cipher, byte[] data, int blockSize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With 300 bytes and a block size of 117, the chunks are 117, 117 and 66 bytes, and with a
		// 1024-bit key they give 3×128 = 384 bytes of output. Empty data runs no chunk and returns
		// an empty array.
		for (int offset = 0; offset < data.length; offset += blockSize) {
			int len = Math.min(blockSize, data.length - offset);
			out.write(cipher.doFinal(data, offset, len));
		}
		return out.toByteArray();
	}
}
