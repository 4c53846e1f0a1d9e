/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a fixed passphrase.
 * encrypt draws a fresh random 16-byte IV for each call, puts it in front of the cipher text and
 * Base64-encodes the whole. decrypt reverses this: it decodes, takes the first 16 bytes as the IV
 * and deciphers the rest. Both derive the same key through key().
 */
package com.calrifen.spbtamilsongs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the downloaded URL map: AES/CBC with a random IV put before the cipher text, the
 * whole written as Base64 text. decrypt(encrypt(s)) gives s back; damaged text throws.
 */
public class SecurityUtil {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String PASSPHRASE = "spbtamilsongs-url-mapping";
	/**
	 * Equals the AES block size; decrypt splits at exactly this offset.
	 */
	private static final int IV_LENGTH = 16;

	public static String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		// Copies the IV into a buffer sized for IV plus cipher text. For example, a 20-byte input
		// pads to 32, giving 16 + 32 = 48 bytes.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
		System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String encryptedText) throws Exception {
		// trim drops surrounding whitespace such as a trailing newline before decoding. A decoded
		// input shorter than 16 bytes makes the IV spec constructor throw.
		byte[] in = Base64.getDecoder().decode(encryptedText.trim());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key() throws Exception {
		// Rebuilds the key on every call. It hashes the passphrase with SHA-256 and keeps the
		// first 16 of the 32 bytes, which gives an AES-128 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
