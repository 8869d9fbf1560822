/*
 * Checks how the state check maps card conditions to signature states. The right PIN gives READY
 * and a successful test signature, and a wrong PIN gives INCORRECT_PIN. A missing file gives
 * USB_CANNOTBEREACHED, and a file that is not a card gives the driver or IO error.
 */
package com.melnevel.registrar.service;

import static com.melnevel.gipsy.medula.dto.WebSocketSignatureState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.dto.WebSocketSignatureState;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.TestCards;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;

class AssertionServiceTest {

	@TempDir
	Path dir;

	/**
	 * Points the card path at the file, resets the card manager so the new path is used, and
	 * caches the PIN before each check, so every check starts from its own card and PIN.
	 */
	WebSocketSignatureState check(Path card, String pin) {
		System.setProperty("card.file", card.toString());
		SmartCardManager.reset();
		PasswordsCache.getInstance().setPinCode(pin);
		return AssertionService.getInstance().performStateCheck(false);
	}

	@Test
	void stateCheckGivesTheCardState() throws Exception {
		Path card = TestCards.create(dir.resolve("card.p12"), "123456");
		assertEquals(READY, check(card, "123456"));
		assertTrue(AssertionService.getInstance().isTestSignSuccessful());
		assertEquals(INCORRECT_PIN, check(card, "654321"));
		assertFalse(AssertionService.getInstance().isTestSignSuccessful());
		assertEquals(USB_CANNOTBEREACHED, check(dir.resolve("yok.p12"), "123456"));
		assertEquals(INCORRECTDRIVEROROTHERIOERROR, check(Files.writeString(dir.resolve("bozuk.p12"), "kart değil"), "123456"));
	}
}
