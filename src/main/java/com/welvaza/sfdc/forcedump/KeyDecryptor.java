// Decrypts an "aes-256-cbc$" connect string made by `openssl enc -aes-256-cbc -pbkdf2 -a -A -pass env:FORCEDUMP_KEY`.
package com.welvaza.sfdc.forcedump;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import user.CustomException;

public class KeyDecryptor {
	/**
	 * The prefix is optional: text without it is decoded as it stands.
	 */
	private static final String PREFIX = "aes-256-cbc$";
	private static final String KEY_VARIABLE = "FORCEDUMP_KEY";
	private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);

	public static byte[] decodeKey(String connectString) throws CustomException {
		String passphrase = System.getenv(KEY_VARIABLE);
		if(null == passphrase || passphrase.isEmpty())
			throw new CustomException("Environment variable " + KEY_VARIABLE + " is not set: cannot decrypt the connect string");

		String text = connectString.startsWith(PREFIX) ? connectString.substring(PREFIX.length()) : connectString;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text.trim());
		} catch(IllegalArgumentException e) {
			throw new CustomException("The encrypted connect string is not valid base64: " + e.getMessage());
		}
		// The layout is an 8-byte "Salted__" header, an 8-byte salt, then ciphertext. 32 bytes is
		// the 16-byte header plus at least one padded 16-byte AES block.
		if(data.length < 32 || !Arrays.equals(MAGIC, Arrays.copyOf(data, 8)))
			throw new CustomException("The encrypted connect string is not in the format of openssl enc (no salt)");

		byte[] salt = Arrays.copyOfRange(data, 8, 16);
		try {
			// openssl -pbkdf2: PBKDF2-HMAC-SHA256, 10000 iterations, 32 bytes key followed by 16 bytes IV
			PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 10000, 48 * 8);
			// 48 bytes are derived: bytes 0 to 31 are the AES-256 key and bytes 32 to 47 are the
			// CBC IV.
			byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
			// The ciphertext is everything after the first 16 bytes of header and salt.
			return cipher.doFinal(data, 16, data.length - 16);
		} catch(BadPaddingException e) {
			throw new CustomException("Cannot decrypt the connect string: wrong key in " + KEY_VARIABLE);
		} catch(GeneralSecurityException e) {
			throw new CustomException("Cannot decrypt the connect string: " + e.getMessage());
		}
	}
}
