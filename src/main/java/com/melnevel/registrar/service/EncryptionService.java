/*
 * Encrypts and decrypts strings with a password-based cipher keyed by the string the instance was
 * created for. Encrypt returns the cipher bytes as Base64, and decrypt reverses that, so the two
 * pair up only under the same key. The synchronized factory caches one instance per key. Every
 * call builds a new Cipher, so an instance keeps no cipher state between calls.
 */
package com.melnevel.registrar.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of the locally stored secrets. The JDK's PBE keys take printable ASCII
 * only, so a key with other letters fails and the callers retry with its Base64 form.
 */
public class EncryptionService {

	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final byte[] SALT = { (byte) 0x3a, (byte) 0x91, (byte) 0x07, (byte) 0xc4, (byte) 0x5e,
			(byte) 0x12, (byte) 0xb8, (byte) 0x6d };
	private static final int ITERATIONS = 1000;
	private static final String PERSIGN_KEY = "PerSign.Remembered.Login.Key";

	protected static Map<String, EncryptionService> instances = new HashMap<String, EncryptionService>();

	private final String key;

	protected EncryptionService(String key) {
		this.key = key;
	}

	/**
	 * Synchronized so that two threads asking for the same key get one shared instance; the map
	 * keeps every key ever requested.
	 */
	public static synchronized EncryptionService getInstance(String key) {
		EncryptionService service = instances.get(key);
		if (service == null) {
			service = new EncryptionService(key);
			instances.put(key, service);
		}
		return service;
	}

	public static String getPublicKeyForPerSign() {
		return PERSIGN_KEY;
	}

	public String encrypt(String text) throws Exception {
		// Using UTF-8 on both sides lets non-ASCII text survive the round trip, and Base64 makes
		// the bytes storable as text.
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	public String decrypt(String encryptedText) throws Exception {
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encryptedText));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws Exception {
		// Both directions use the same salt and iteration count, so text encrypted under key K
		// decrypts only under K; with another key, doFinal either fails or yields different text.
		SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(key.toCharArray()));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, secretKey, new PBEParameterSpec(SALT, ITERATIONS));
		return cipher;
	}
}
