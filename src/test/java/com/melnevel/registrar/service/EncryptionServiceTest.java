package com.melnevel.registrar.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class EncryptionServiceTest {

	@Test
	void turkishKeyIsRefusedAndItsBase64FormWorks() throws Exception {
		String password = "Şifreğü1";
		assertThrows(Exception.class, () -> EncryptionService.getInstance(password).encrypt("1234"));
		EncryptionService base64 = EncryptionService
				.getInstance(Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
		String encrypted = base64.encrypt("1234");
		assertNotEquals("1234", encrypted);
		assertEquals("1234", base64.decrypt(encrypted));
	}
}
