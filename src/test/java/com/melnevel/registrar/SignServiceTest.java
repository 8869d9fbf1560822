/*
 * Checks that SignService.signXades signs with the key of a PKCS#12 test card. The signature must
 * validate against that card's certificate and must fail once the signed content changes. Each
 * test gets a fresh card file in a temporary folder, published through the card.file property, and
 * SmartCardManager is reset before signing.
 */
package com.melnevel.registrar;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;

class SignServiceTest {

	static final String PIN = "123456";
	@TempDir
	Path dir;
	Path card;

	@BeforeEach
	void card() throws Exception {
		card = TestCards.create(dir.resolve("card.p12"), PIN);
		System.setProperty("card.file", card.toString());
		SmartCardManager.reset();
	}

	@Test
	void xadesValidatesWithTheCardKey() throws Exception {
		Document doc = parse(SignService.getInstance().signXades("<recete><no>1</no></recete>", PIN));
		assertTrue(validate(doc));
		// Changing the signed number from 1 to 2 must break validation, which shows the recete
		// content is covered by the signature.
		doc.getElementsByTagName("no").item(0).setTextContent("2");
		assertFalse(validate(doc));
	}

	boolean validate(Document doc) throws Exception {
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context = new DOMValidateContext(
				KeyStore.getInstance(card.toFile(), PIN.toCharArray()).getCertificate("card").getPublicKey(), signature);
		// Registers the Id attribute of SignedProperties as an XML ID, so the reference pointing
		// at it can be resolved during validation.
		context.setIdAttributeNS((Element) doc.getElementsByTagNameNS(SignService.XADES_NS, "SignedProperties").item(0), null, "Id");
		XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		// The second reference of SignedInfo must be typed as the XAdES SignedProperties.
		assertEquals("http://uri.etsi.org/01903#SignedProperties", xmlSignature.getSignedInfo().getReferences().get(1).getType());
		return xmlSignature.validate(context);
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
