/*
 * Turns a secret into one Base64 line laid out as salt, IV, then ciphertext with its GCM tag, and
 * back again. Each encrypt draws a fresh 16-byte salt and a fresh 12-byte IV, so the same secret
 * encrypted twice gives different text. Decrypt reads both values back from the front of the
 * decoded bytes and derives the same key from them.
 */
package com.torbetix.was.mvsa.smartendpointclient.utility;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a secret to one line of text with AES-GCM, under a key derived from the given key
 * string with PBKDF2 and a random salt. Decrypting with another key fails.
 */
public final class EncryptionUtil {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	/**
	 * This is the PBKDF2 iteration count. Changing it, or the salt or IV length, makes previously
	 * saved text undecryptable.
	 */
	private static final int ITERATIONS = 65536;
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptionUtil() {
	}

	public static String encrypt(char[] secret, String key) throws GeneralSecurityException {
		byte[] salt = randomBytes(SALT_LENGTH);
		byte[] iv = randomBytes(IV_LENGTH);
		ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
		// The encoder's buffer can be larger than its content, so only the first limit bytes are
		// copied as the plaintext.
		byte[] plainBytes = Arrays.copyOf(plain.array(), plain.limit());
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, salt, iv).doFinal(plainBytes);
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length)
					.put(salt).put(iv).put(encrypted).array());
		} finally {
			// Both the copy and the encoder's backing array hold the plaintext, and both are
			// zeroed even when encryption throws.
			Arrays.fill(plainBytes, (byte) 0);
			Arrays.fill(plain.array(), (byte) 0);
		}
	}

	public static String decrypt(String encrypted, String key) throws GeneralSecurityException {
		byte[] all = Base64.getDecoder().decode(encrypted.trim());
		// At least the salt plus the IV, 28 bytes, is required. A wrong key or altered text gets
		// past this check and then fails in doFinal with AEADBadTagException.
		if (all.length < SALT_LENGTH + IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted text is too short");
		}
		byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
		byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, key, salt, iv).doFinal(all, SALT_LENGTH + IV_LENGTH,
				all.length - SALT_LENGTH - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] salt, byte[] iv) throws GeneralSecurityException {
		PBEKeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, 256);
		byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
		keySpec.clearPassword();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
