/*
 * Builds throwaway signing credentials for tests: a fresh 2048-bit RSA key pair, a self-signed
 * SHA256withRSA certificate, and a PKCS#12 file holding both under the alias "card". create chains
 * keyPair and certificate together. Those two are public as well, so tests can make keys or
 * certificates without writing a file.
 */
package com.melnevel.registrar;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Card files for tests: a PKCS#12 file with an RSA key and a self-signed certificate, password = PIN. */
public class TestCards {

	public static Path create(Path p12File, String pin) throws Exception {
		KeyPair keyPair = keyPair();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with a null stream and a null password gives an empty in-memory store that is
		// ready for entries.
		store.load(null, null);
		// The same PIN protects the key entry and, below, the whole file, so one PIN opens both.
		store.setKeyEntry("card", keyPair.getPrivate(), pin.toCharArray(), new Certificate[] { certificate(keyPair, true) });
		// Creates any missing parent folders. toAbsolutePath keeps getParent non-null even for a
		// bare file name.
		Files.createDirectories(p12File.toAbsolutePath().getParent());
		try (var out = Files.newOutputStream(p12File)) {
			store.store(out, pin.toCharArray());
		}
		return p12File;
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	public static X509Certificate certificate(KeyPair keyPair, boolean withSki) throws Exception {
		X500Name name = new X500Name("CN=PerSign Test Kart");
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds. The certificate is valid from one day
		// before now until 365 days after now.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 365 * 86400000L), name, keyPair.getPublic());
		if (withSki) {
			builder.addExtension(Extension.subjectKeyIdentifier, false,
					new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
		}
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}
}
