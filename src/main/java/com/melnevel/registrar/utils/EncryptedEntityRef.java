package com.melnevel.registrar.utils;

import com.melnevel.registrar.service.EncryptionService;

/**
 * Encrypts entries of the local configuration files (the proxy password) with the program's own key.
 */
public class EncryptedEntityRef {

	private static final String KEY = "PerSign.Configuration.Entity.Key";

	public static String encrypt(String text) throws Exception {
		return EncryptionService.getInstance(KEY).encrypt(text);
	}

	public static String decrypt(String encryptedText) throws Exception {
		return EncryptionService.getInstance(KEY).decrypt(encryptedText);
	}
}
