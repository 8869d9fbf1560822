/*
 * Drives the main page through the login controller and checks three things: which action tiles
 * appear for the permitted actions, how a missing signature card file keeps the page behind an
 * overlay until the file is copied in, and the notice shown when the PIN is wrong. Each test
 * starts from a login with a set of permitted actions. The tile list is read back as each tile's
 * header text followed by its second style class.
 */
package com.melnevel.registrar.javafx.controller;

import static com.melnevel.gipsy.medula.dto.PerSignAction.ManualPrescription;
import static com.melnevel.gipsy.medula.dto.PerSignAction.PerfektivePrescription;
import static com.melnevel.registrar.javafx.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.service.UserConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainPageTest {

	/**
	 * Builds one string per tile from the header text plus the style class at index 1, so one
	 * expected list checks both the label and the kind of tile. Every tile must carry at least two
	 * style classes, or get(1) throws.
	 */
	static List<String> tiles(LoginController login) throws Exception {
		return fx(() -> login.mainPane.lookupAll(".mainaction").stream()
				.map(tile -> ((Text) tile.lookup(".mainaction-headertext")).getText() + " " + tile.getStyleClass().get(1))
				.toList());
	}

	@Test
	void tilesFollowPermittedActions() throws Exception {
		LoginController login = login(ManualPrescription);
		run(login::proceedToMainPage);
		assertEquals(List.of("Reçete Yaz mainaction-inputpresc", "Reçete Listele mainaction-listprescs",
				"Perfektive Geç mainaction-openperfektive"), tiles(login));
		assertTrue(notice("E-İmza testi başarılı"));
		// Widening the permitted actions and loading the page again shows that the tiles and their
		// labels are rebuilt from the configuration on each proceedToMainPage call, not kept from
		// the first load.
		UserConfiguration.getInstance().setPermittedActions(List.of(ManualPrescription, PerfektivePrescription));
		run(login::proceedToMainPage);
		assertEquals(List.of("Manuel Reçete Yaz mainaction-inputpresc", "Manuel Reçete Listesi mainaction-listprescs",
				"Perfektive Offline Gönderim mainaction-offline", "Perfektive Online Gönderim mainaction-online",
				"Perfektive Geç mainaction-openperfektive"), tiles(login));
	}

	@Test
	void noCardBlocksUntilTheCardFileAppears(@TempDir Path dir) throws Exception {
		LoginController login = login(ManualPrescription);
		Path later = dir.resolve("card.p12");
		// The card path names a file that does not exist yet, so the first page load finds no card
		// and shows the blocking alert.
		System.setProperty("card.file", later.toString());
		run(login::proceedToMainPage);
		Node overlay = f(login, "overlay"), alertBox = f(login, "alertBox");
		assertTrue(overlay.isVisible() && alertBox.isVisible());
		assertTrue(alert(login, "Elektronik imzanın olduğu USB"));
		List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
		// On each visibility change of the overlay, the listener records whether it ran on the
		// JavaFX application thread. The single true expected later proves the overlay was hidden
		// exactly once after the file appeared, and on that thread.
		run(() -> overlay.visibleProperty().addListener((value, was, is) -> onFxThread.add(Platform.isFxApplicationThread())));
		Files.copy(card, later);
		assertTrue(notice("İmza USB"));
		assertFalse(overlay.isVisible() || alertBox.isVisible());
		assertEquals(List.of(true), onFxThread);
		assertTrue(notice("E-İmza testi başarılı"));
	}

	@Test
	void wrongPinGivesTheFailureNotice() throws Exception {
		LoginController login = login(ManualPrescription);
		// A PIN other than the test card's makes the test signature fail, which the page reports
		// as a notice rather than an alert.
		PasswordsCache.getInstance().setPinCode("9999");
		run(login::proceedToMainPage);
		assertTrue(notice("İmza testi başarısız."));
	}
}
