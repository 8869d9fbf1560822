/*
 * Checks three things: disabled_ssl_validation in the user's persign.properties decides whether
 * login accepts a self-signed HTTPS server; PropertiesUtils sees the file's current content on
 * each read; and repeated reads do not leave file handles open. keytool creates a fresh RSA key
 * pair for CN=localhost in a temporary PKCS12 store, which a PerfektiveStandIn then serves over
 * HTTPS on a free port. The settings file is written in the actual user home directory.
 */
package com.melnevel.registrar.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.NetworkException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PerfektiveStandIn;

class SSLUtilitiesTest {

	@Test
	void switchTrustsSelfSignedServer(@TempDir Path dir) throws Exception {
		Path keystore = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A nonzero exit code means keytool did not create the keystore, and the HTTPS server
		// below could not start.
		assertEquals(0, keytool.waitFor());
		PerfektiveStandIn standIn = new PerfektiveStandIn(Path.of("stubs/servers/perfektive-data.json"));
		standIn.startHttps(0, keystore, "changeit");
		Path properties = Path.of(System.getProperty("user.home"), "persign", "config", "persign.properties");
		Files.createDirectories(properties.getParent());
		GipsyIntegrationService service = GipsyIntegrationService.getInstance();
		try {
			String server = service.normalizeServerNameAndPort(standIn.url());
			// The same service instance logs in twice while the file changes in between, so the
			// opposite outcomes show the setting is read again rather than kept from the first
			// call.
			Files.writeString(properties, "disabled_ssl_validation=true\n");
			assertNotNull(service.loginToPerfektive(server, "doctor@example.com", "Sifre123"));
			Files.writeString(properties, "disabled_ssl_validation=false\n");
			assertThrows(NetworkException.class, () -> service.loginToPerfektive(server, "doctor@example.com", "Sifre123"));
			// the settings file is read as it is, and closed after each read
			assertEquals(Map.of("disabled_ssl_validation", "false"), PropertiesUtils.getAllProperties());
			// Counts this process's open descriptors through /proc/self/fd, which exists only on
			// Linux. If each of the 100 reads leaked one handle, the count would rise by 100; a
			// margin of 50 leaves room for unrelated handles.
			long open = openFiles();
			for (int i = 0; i < 100; i++) {
				PropertiesUtils.getBooleanValue(PropertiesUtils.DISABLED_SSL_VALIDATION, true);
			}
			assertTrue(openFiles() < open + 50);
		} finally {
			standIn.stop();
		}
	}

	static long openFiles() throws IOException {
		try (Stream<Path> files = Files.list(Path.of("/proc/self/fd"))) {
			return files.count();
		}
	}
}
