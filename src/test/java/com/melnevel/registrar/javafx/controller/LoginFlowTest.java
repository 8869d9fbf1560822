/*
 * Walks the login screen through its flows against a PerfektiveStandIn server started fresh for
 * each test. The flows are form validation, the first-login extra data step, remembered logins,
 * password reset, URL change, the show-password toggles, a newer server version, and a non-ASCII
 * password. Each test starts with a blank UserConfiguration saved to the local database and a
 * newly loaded screen. Some tests read the stored values back and decrypt them to check what was
 * persisted.
 */
package com.melnevel.registrar.javafx.controller;

import static com.melnevel.registrar.javafx.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.jfoenix.controls.JFXDialog;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.TestCards;
import com.melnevel.registrar.javafx.FxTestSupport;
import com.melnevel.registrar.service.EncryptionService;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.UserConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PerfektiveStandIn;
import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;

class LoginFlowTest {

	/**
	 * newerVersionOnTheServer writes a modified copy of this file.
	 */
	static final Path DATA = Path.of("stubs/servers/perfektive-data.json");
	/**
	 * Expected alert texts are read from the help-messages bundle rather than hard-coded.
	 */
	static final ResourceBundle MSG = ResourceBundle.getBundle("help-messages");
	static final String REFUSED = "Kullanıcı bulunamadı veya kullanıcı Adı - Şifre hatalıdır. Lütfen kontrol ediniz.";
	PerfektiveStandIn server;
	LoginController c;

	@BeforeAll
	static void card() throws Exception {
		// The card file sits in user.home; its PIN is the one the tests later type.
		Path card = TestCards.create(Path.of(System.getProperty("user.home"), "login-flow-card.p12"), "1234");
		System.setProperty("card.file", card.toString());
	}

	@BeforeEach
	void start() throws Exception {
		server = new PerfektiveStandIn(DATA);
		server.start(0);
		System.setProperty("defaultServerUrl", server.url());
		SmartCardManager.reset();
		// A static flag on the controller would otherwise carry over between tests.
		LoginController.fromUrl = false;
		PasswordsCache.getInstance().reset();
		PersistenceService.getInstance().initialize();
		// The blank configuration is also saved, so nothing remembered by an earlier test is
		// loaded with the screen.
		UserConfiguration.setInstance(UserConfiguration.getNewInstance());
		PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
		c = FxTestSupport.loadLogin();
	}

	@AfterEach
	void stop() throws Exception {
		// Lets queued FX work finish before the server stops.
		fx(() -> null);
		server.stop();
		UserConfiguration.setInstance(UserConfiguration.getNewInstance());
		PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
		PersistenceService.getInstance().close();
		System.clearProperty("defaultServerUrl");
	}

	@AfterAll
	static void noCard() {
		System.clearProperty("card.file");
	}

	@SuppressWarnings("unchecked")
	<T> T f(String name) throws Exception {
		Field field = LoginController.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(c);
	}

	/**
	 * Invokes a private no-argument method on the FX thread; a failure inside it arrives wrapped
	 * in InvocationTargetException.
	 */
	void call(String method) throws Exception {
		fx(() -> {
			Method m = LoginController.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(c);
		});
	}

	void type(String field, String text) throws Exception {
		fx(() -> { ((TextInputControl) f(field)).setText(text); return null; });
	}

	String text(String field) throws Exception {
		Object node = f(field);
		// Text nodes and input controls share no getText method, so the two kinds are handled
		// separately.
		return fx(() -> node instanceof Text ? ((Text) node).getText() : ((TextInputControl) node).getText());
	}

	boolean shown(String field) throws Exception {
		return fx(() -> ((Node) f(field)).isVisible());
	}

	void signIn(String email, String password, boolean remember) throws Exception {
		fx(() -> {
			((TextInputControl) f("usernameField")).setText(email);
			((TextInputControl) f("passwordField")).setText(password);
			((CheckBox) f("rememberMe")).setSelected(remember);
			// Filling and submitting happen in one FX task, so no other queued work runs in
			// between.
			c.handleSignInAction(null);
			return null;
		});
	}

	void additionalData(String tc, String medula, String pin) throws Exception {
		type("tckimlikField", tc);
		type("medulaPassword", medula);
		type("pinCode", pin);
		fx(() -> { c.handleSaveAdditionalProperties(null); return null; });
	}

	boolean red(String field) throws Exception {
		Object node = f(field);
		// getUnFocusColor is looked up on the node's runtime class; a red unfocused line is what
		// marks a rejected field here.
		return fx(() -> Color.RED.equals(node.getClass().getMethod("getUnFocusColor").invoke(node)));
	}

	void assertMainPage(String name) throws Exception {
		// The empty task lets work queued by the last action finish before visibility is checked.
		fx(() -> null);
		assertFalse(shown("loginBox") || shown("additionalInfoBox"));
		assertTrue(shown("mainPane"));
		assertEquals(name, fx(() -> ((FooterController) f("footerController")).usernameSurname.getText()));
	}

	@Test
	void loginFormMessages() throws Exception {
		// Each attempt has one fault: empty email, empty password, an address with no dot after @,
		// then an empty server URL.
		signIn("", "Sifre123", false);
		assertEquals(MSG.getString("EMPTY_CREDENTIALS_HEADER"), text("alertTextArea"));
		signIn("doctor@example.com", "", false);
		assertEquals(MSG.getString("EMPTY_CREDENTIALS_HEADER"), text("alertTextArea"));
		signIn("doctor@example", "Sifre123", false);
		assertEquals(MSG.getString("INVALID_EMAIL_FORMAT_HEADER"), text("alertTextArea"));
		type("serverUrl", "");
		signIn("doctor@example.com", "Sifre123", false);
		assertEquals(MSG.getString("EMPTY_SERVER_URL_HEADER"), text("alertTextArea"));
		type("serverUrl", server.url());
		// Only a wrong password reaches the server, and its refusal text is shown unchanged.
		signIn("doctor@example.com", "Yanlis123", false);
		assertEquals(REFUSED, text("alertTextArea"));
		assertTrue(shown("loginBox") && shown("signInButton") && shown("alertBox"));
		assertFalse(shown("additionalInfoBox"));
		// a refused login stops there: no session, no name in the footer
		assertFalse(fx(() -> ((FooterController) f("footerController")).usernameSurname.isVisible()));
	}

	@Test
	void firstLoginAdditionalDataErrorDetailsAndChangeUser() throws Exception {
		// This account's first login opens the extra data step with a Medula password field.
		signIn("doctor@example.com", "Sifre123", false);
		assertTrue(shown("additionalInfoBox") && shown("medulaPassword"));
		assertFalse(shown("loginBox"));
		// All three values are invalid: a three-digit TC number, an empty Medula password and a
		// two-digit PIN.
		additionalData("123", "", "12");
		assertTrue(red("tckimlikField") && red("medulaPassword") && red("pinCode"));
		assertTrue(shown("faultyAdditionalPropsAlertText"));
		// Valid TC number and PIN clear their red marks, while the wrong Medula password brings up
		// the error details button and the visible password field.
		additionalData("10000000146", "yanlis", "1234");
		assertFalse(red("tckimlikField") || red("pinCode"));
		assertEquals(MSG.getString("WRONG_MEDULA_PASSWORD_HEADER"), text("alertTextArea"));
		assertTrue(shown("errorDetailsButton") && shown("medulaPasswordVisible"));
		call("showErrorDetails");
		AnchorPane root = f("rootPane");
		assertTrue(fx(() -> root.getChildren().stream().anyMatch(n -> n.lookup(".jfx-dialog") instanceof JFXDialog)));
		// The corrected password goes into the visible field, since that field is shown after the
		// refusal.
		type("medulaPasswordVisible", "medula1");
		fx(() -> { c.handleSaveAdditionalProperties(null); return null; });
		assertMainPage("Ayşe Yılmaz");
		// Closing and reopening the store makes the checks below read persisted data.
		PersistenceService.getInstance().close();
		PersistenceService.getInstance().initialize();
		UserConfiguration stored = UserConfiguration.getInstance();
		// The stored PIN and Medula password are encrypted with the Perfektive password as the
		// key.
		EncryptionService key = EncryptionService.getInstance("Sifre123");
		assertEquals("1234", key.decrypt(stored.getEncryptedPin()));
		assertEquals("medula1", key.decrypt(stored.getEncryptedMedulaPassword()));
		assertEquals("1234", PasswordsCache.getInstance().getPinCode());

		fx(() -> { c.handleChangeUser(null); return null; });
		assertTrue(shown("loginBox") && shown("serverUrl"));
		assertEquals("", text("usernameField") + text("passwordField"));
		assertFalse(shown("mainPane") || fx(() -> ((FooterController) f("footerController")).usernameSurname.isVisible()));
		assertNull(UserConfiguration.getInstance().getUserEmail());
	}

	@Test
	void rememberedLogin() throws Exception {
		// With remember me set, the main page returns after a restart without any typing, and the
		// PIN is cached again.
		signIn("doctor@example.com", "Sifre123", true);
		additionalData("10000000146", "medula1", "1234");
		assertMainPage("Ayşe Yılmaz");
		restart();
		assertMainPage("Ayşe Yılmaz");
		assertEquals("1234", PasswordsCache.getInstance().getPinCode());

		// Replaces the remembered password with a different one, so the automatic login on the
		// next restart must be refused.
		UserConfiguration.getInstance().setPasswordPublicEncrypted(
				EncryptionService.getInstance(EncryptionService.getPublicKeyForPerSign()).encrypt("Degisti123"));
		PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
		restart();
		// A refused remembered login falls back to an empty login box with an alert and turns
		// remember me off.
		assertTrue(shown("loginBox") && shown("alertBox"));
		assertFalse(shown("additionalInfoBox"));
		assertEquals("", text("usernameField") + text("passwordField"));
		assertFalse(text("alertTextArea").isEmpty());
		assertFalse(UserConfiguration.getInstance().isRememberMe());
	}

	/**
	 * Simulates a program restart: drain FX work, close the store, forget cached passwords, reopen
	 * the store and load a new screen.
	 */
	void restart() throws Exception {
		fx(() -> null);
		PersistenceService.getInstance().close();
		PasswordsCache.getInstance().reset();
		PersistenceService.getInstance().initialize();
		c = FxTestSupport.loadLogin();
	}

	@Test
	void forgotPasswordChangeUrlAndEyes() throws Exception {
		// With a default URL already set, the URL field starts hidden until changeUrlAction shows
		// it.
		UserConfiguration.getInstance().setDefaultServerUrl(server.url());
		c = FxTestSupport.loadLogin();
		assertFalse(shown("serverUrl"));
		fx(() -> { c.changeUrlAction(null); return null; });
		assertTrue(shown("serverUrl"));
		type("usernameField", "doctor@example.com");
		fx(() -> { c.forgotPasswordAction(null); return null; });
		assertEquals("Şifre sıfırlama bağlantısı doctor@example.com adresine gönderildi.", text("alertTextArea"));
		type("usernameField", "");
		fx(() -> { c.forgotPasswordAction(null); return null; });
		assertEquals(MSG.getString("USER_NOT_FOUND_HEADER"), text("alertTextArea"));

		// Each row holds the hidden field, the visible field and the toggle method; text must
		// carry over in both directions.
		for (String[] eye : new String[][] { { "passwordField", "passwordFieldVisible", "togglePasswordVisibility" },
				{ "medulaPassword", "medulaPasswordVisible", "toggleMedulaPasswordVisibility" } }) {
			type(eye[0], "gizli");
			call(eye[2]);
			assertTrue(shown(eye[1]) && !shown(eye[0]));
			assertEquals("gizli", text(eye[1]));
			type(eye[1], "gizli2");
			call(eye[2]);
			assertTrue(shown(eye[0]) && !shown(eye[1]));
			assertEquals("gizli2", text(eye[0]));
		}
	}

	@Test
	void newerVersionOnTheServer() throws Exception {
		Path data = Files.createTempDirectory("perfektive").resolve("data.json");
		// Bumps latestVersion from 1 to 2 in a copy of the data file, so this server reports a
		// newer program.
		Files.writeString(data, Files.readString(DATA).replace("\"latestVersion\": 1", "\"latestVersion\": 2"));
		PerfektiveStandIn newer = new PerfektiveStandIn(data);
		newer.start(0);
		try {
			type("serverUrl", newer.url());
			signIn("doctor@example.com", "Sifre123", false);
			assertEquals(MSG.getString("NEW_VERSION_AVAILABLE"), text("alertTextArea"));
			// The download link is expected on the system clipboard.
			assertEquals("https://downloads.example/persign/PerSign.dmg", fx(() -> Clipboard.getSystemClipboard().getString()));
			assertFalse(shown("additionalInfoBox"));
			assertTrue(shown("signInButton"));
		} finally {
			newer.stop();
		}
	}

	@Test
	void nonAsciiPasswordFallsBackToBase64() throws Exception {
		// This account gets no Medula password field, so only the TC number and PIN are entered.
		signIn("turkce@example.com", "Şifreğü1", false);
		assertFalse(shown("medulaPassword"));
		type("tckimlikField", "10000000278");
		type("pinCode", "1234");
		fx(() -> { c.handleSaveAdditionalProperties(null); return null; });
		assertMainPage("Gül Öztürk");
		// The expected key is the Base64 form of the password's UTF-8 bytes.
		String base64 = Base64.getEncoder().encodeToString("Şifreğü1".getBytes("UTF-8"));
		// Encrypting with the raw non-ASCII password throws, so the stored PIN can only have been
		// keyed with the Base64 form.
		assertThrows(Exception.class, () -> EncryptionService.getInstance("Şifreğü1").encrypt("1234"));
		assertEquals("1234", EncryptionService.getInstance(base64).decrypt(UserConfiguration.getInstance().getEncryptedPin()));
		PasswordsCache.getInstance().reset();
		// preparePasswordsCache, given the plain password, must still refill the PIN from the
		// store.
		fx(() -> { c.preparePasswordsCache("Şifreğü1"); return null; });
		assertEquals("1234", PasswordsCache.getInstance().getPinCode());
		assertTrue(shown("mainPane"));
	}
}
