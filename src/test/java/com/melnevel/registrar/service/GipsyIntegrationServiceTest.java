/*
 * Tests the Perfektive login of GipsyIntegrationService. A successful login returns a session
 * cookie. Separate exceptions tell a wrong user from a wrong password, a wrong server path and an
 * unreachable server, and the forgot-password answer for an unknown user is checked. The second
 * test writes a proxy properties file in the user's home directory and runs a local HTTP proxy
 * that demands Basic authentication. It checks that the login goes through the proxy with the
 * decrypted credentials.
 */
package com.melnevel.registrar.service;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.registrar.utils.EncryptedEntityRef;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.junit.jupiter.api.Test;

import standin.PerfektiveStandIn;

class GipsyIntegrationServiceTest {

	static final Path DATA = Path.of("stubs/servers/perfektive-data.json");
	/**
	 * The service comes from getInstance, so login state carries from one assertion to the next
	 * within a test.
	 */
	final GipsyIntegrationService service = GipsyIntegrationService.getInstance();

	@Test
	void loginTellsWrongUserFromWrongPassword() throws Exception {
		PerfektiveStandIn standIn = new PerfektiveStandIn(DATA);
		standIn.start(0);
		String server = service.normalizeServerNameAndPort(standIn.url() + "/");
		try {
			assertTrue(service.loginToPerfektive(server, "doctor@example.com", "Sifre123").startsWith("PSESSION="));
			assertTrue(service.isLoginValid());
			assertTrue(service.isCurrentConnectionTest());
			AuthorizationException user = assertThrows(AuthorizationException.class,
					() -> service.loginToPerfektive(server, "nobody@example.com", "Sifre123"));
			assertTrue(user.isWrongUsername() && !user.isWrongPassword());
			AuthorizationException password = assertThrows(AuthorizationException.class,
					() -> service.loginToPerfektive(server, "doctor@example.com", "Sifre124"));
			assertTrue(password.isWrongPassword() && !password.isWrongUsername());
			// A failed login also invalidates the earlier successful one.
			assertFalse(service.isLoginValid());
			IOException wrongServer = assertThrows(IOException.class,
					() -> service.loginToPerfektive(server + "/x", "doctor@example.com", "Sifre123"));
			// A wrong path fails with an IOException whose cause is a RegistrarException marked as
			// a wrong server.
			assertTrue(((RegistrarException) wrongServer.getCause()).isWrongServer());
			assertTrue(service.triggerForgotPassword("nobody@example.com", server).contains("bulunamadı"));
		} finally {
			standIn.stop();
		}
		// Once the server is stopped, the same login fails with NetworkException instead.
		assertThrows(NetworkException.class, () -> service.loginToPerfektive(server, "doctor@example.com", "Sifre123"));
	}

	@Test
	void proxyFileIsReadAndLoginGoesThroughTheProxy() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			// Without Proxy-Authorization the proxy answers 407 with a Basic challenge, so the
			// client has to retry with credentials. Only that second request is recorded and
			// answered with a session cookie and a success body.
			if (auth == null) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
			} else {
				seen.add(exchange.getRequestURI() + " " + auth);
				byte[] body = "{\"success\":true}".getBytes();
				exchange.getResponseHeaders().add("Set-Cookie", "PSESSION=p1; Path=/");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		proxy.start();
		int port = proxy.getAddress().getPort();
		Path file = Path.of(System.getProperty("user.home"), "persign", "proxy.properties");
		Files.createDirectories(file.getParent());
		try {
			// The file stores the password encrypted, while the expected header is Basic of
			// user:plaintext, so the service must decrypt the password before use.
			Files.writeString(file, "host=localhost\nport=" + port + "\nuser=ali\npassword=" + EncryptedEntityRef.encrypt("gizli"));
			assertEquals(new HttpHost("localhost", port), service.getProxy());
			assertEquals("PSESSION=p1", service.loginToPerfektive("http://perfektive.example", "doctor@example.com", "x"));
			// The recorded URI is absolute, which shows the request was sent to the proxy rather
			// than straight to the host.
			assertTrue(seen.get(0).startsWith("http://perfektive.example/rest/login?AccountName="));
			assertTrue(seen.get(0).endsWith("Basic " + Base64.getEncoder().encodeToString("ali:gizli".getBytes())));
			// A password that cannot be decrypted makes getProxy throw ProxyException.
			Files.writeString(file, "host=h\nport=1\nuser=u\npassword=bozuk");
			assertThrows(ProxyException.class, service::getProxy);
		} finally {
			Files.deleteIfExists(file);
			proxy.stop(0);
		}
		// With the file deleted, getProxy returns null, meaning no proxy is used.
		assertNull(service.getProxy());
	}
}
