/*
 * Sets up controller tests. PerfektiveStandIn and MedulaStandIn servers and a card file are built
 * on the first login call and reused by later calls. Each call then gets an empty local database,
 * a Perfektive session and a UserConfiguration holding the given permitted actions, and then the
 * login screen is loaded. The other helpers reach private controller fields by reflection and run
 * every read and change on the FX thread, so tests can fill, save and check the manual
 * prescription form.
 */
package com.melnevel.registrar.javafx.controller;

import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.TestCards;
import com.melnevel.registrar.javafx.FxTestSupport;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.UserConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import standin.MedulaStandIn;
import standin.PerfektiveStandIn;
import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;

/** Stand-ins, card, fresh store, window of manual@example.com. */
final class ControllerTestSupport {

	/**
	 * Null until the first login call; nothing here stops the servers afterwards.
	 */
	static PerfektiveStandIn perfektive;
	static MedulaStandIn medula;
	static Path card;

	static LoginController login(PerSignAction... actions) throws Exception {
		if (perfektive == null) {
			// Both servers are built from the same data file.
			Path data = Path.of("stubs/servers/perfektive-data.json");
			perfektive = new PerfektiveStandIn(data);
			perfektive.start(0);
			medula = new MedulaStandIn(data);
			medula.start(0);
			// Code that reads medula.test.url reaches this server.
			System.setProperty("medula.test.url", medula.address());
			card = TestCards.create(Files.createTempDirectory("card").resolve("card.p12"), "4321");
		}
		// Set again on every call because another test class clears card.file.
		System.setProperty("card.file", card.toString());
		SmartCardManager.reset();
		// The store is opened and then closed, so its persign.db files are released before
		// deletion. The second initialize then starts with an empty database.
		PersistenceService store = PersistenceService.getInstance();
		store.initialize();
		store.close();
		for (File file : new File(System.getProperty("user.home"), "persign").listFiles((dir, name) -> name.startsWith("persign.db"))) {
			Files.delete(file.toPath());
		}
		store.initialize();
		// The session must exist before the configuration is built, because the user info is taken
		// from it.
		GipsyIntegrationService.getInstance().loginToPerfektive(perfektive.url(), "manual@example.com", "Sifre123");
		UserConfiguration user = UserConfiguration.getNewInstance();
		user.setDefaultServerUrl(perfektive.url());
		user.setUserEmail("manual@example.com");
		user.setPermittedActions(List.of(actions));
		user.setUserInfo(GipsyIntegrationService.getInstance().getUserInfo());
		UserConfiguration.setInstance(user);
		// The PIN given here matches the one the card file was created with.
		PasswordsCache passwords = PasswordsCache.getInstance();
		passwords.setPerfektivePassword("Sifre123");
		passwords.setMedulaPassword("medula2");
		passwords.setPinCode("4321");
		return FxTestSupport.loadLogin();
	}

	@SuppressWarnings("unchecked")
	static <T> T f(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static <T> T fx(Callable<T> callable) throws Exception {
		return FxTestSupport.fx(callable);
	}

	static void run(Runnable runnable) throws Exception {
		// Wraps the runnable so it reuses fx's waiting and exception unwrapping.
		fx(Executors.callable(runnable));
	}

	static List<EreceteBilgisiWrapper> stored() {
		return PersistenceService.getInstance().getSavedManualPrescriptions();
	}

	static String text(Object owner, String name) throws Exception {
		return fx(() -> ((TextField) f(owner, name)).getText());
	}

	static boolean alert(LoginController login, String start) throws Exception {
		return fx(() -> ((Text) f(login, "alertTextArea")).getText().startsWith(start));
	}

	static void set(Object owner, String name, String text) throws Exception {
		run(() -> ((TextField) f(owner, name)).setText(text));
	}

	static void select(Object owner, String name, int index) throws Exception {
		run(() -> ((ComboBox<?>) f(owner, name)).getSelectionModel().select(index));
	}

	/**
	 * Fills the form in order: the province by typing "ist" plus a key release event, then the
	 * text fields, the first diagnosis, the first drug with an explanation, and a note of the
	 * second prescription note type.
	 */
	static void fill(ManualPrescriptionController form) throws Exception {
		ComboBox<?> province = f(form, "ilKodu");
		run(() -> {
			province.getEditor().setText("ist");
			province.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.T, false, false, false, false));
		});
		run(province::hide);
		// Field names and their texts alternate, walked two at a time.
		String[] texts = { "tckimlik", "10000000146", "calisanAd", "Mehmet", "calisanSoyad", "Demir", "kurum", "Fabrika", "kutu", "2" };
		for (int i = 0; i < texts.length; i += 2) {
			set(form, texts[i], texts[i + 1]);
		}
		select(form, "tani", 0);
		run(() -> form.taniEkleAction(null));
		select(form, "ilac", 0);
		run(() -> form.ilacAciklamaEkleAction(null));
		select(form, "ilacAciklamaTuru", 0);
		set(form, "ilacAciklama", "Tok karnına");
		run(() -> form.ilacEkleAction(null));
		select(form, "receteAciklamaTuru", 1);
		set(form, "receteAciklama", "Kontrol");
		run(() -> form.baskaReceteAciklamaEkleAction(null));
	}

	static String save(LoginController login) throws Exception {
		return fx(() -> {
			login.handleSaveAction(null);
			// Takes the number from the last Text that starts with "E-Reçete No: ". substring(13)
			// drops that 13-character prefix, and null means no such text appeared.
			return ((Parent) f(f(login, "manualPrescriptionController"), "stackPaneContainer")).lookupAll("Text").stream()
					.map(node -> ((Text) node).getText()).filter(text -> text.startsWith("E-Reçete No: "))
					.reduce((a, b) -> b).map(text -> text.substring(13)).orElse(null);
		});
	}

	static void press(Object owner, String name, String text) throws Exception {
		// Fires the last button with the given label inside the named container; get throws if
		// none matches.
		run(() -> ((Parent) f(owner, name)).lookupAll(".button").stream().map(Button.class::cast)
				.filter(button -> text.equals(button.getText())).reduce((a, b) -> b).get().fire());
	}

	static boolean notice(String title) throws Exception {
		boolean shown = false;
		// Polls up to 200 times, 50 ms apart (about ten seconds), for a showing Stage with the
		// given title. Each check runs on the FX thread.
		for (int i = 0; i < 200 && !(shown = fx(() -> Window.getWindows().stream()
				.anyMatch(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())))); i++) {
			Thread.sleep(50);
		}
		return shown;
	}
}
