/*
 * Signs with the private key on a smart card reached through SmartCardManager. signXades parses
 * XML into a namespace-aware DOM, builds XAdES signed properties with createSignedProperties and
 * child, and appends an RSA-SHA256 enveloped signature to the root. signCades wraps a precomputed
 * hash in a detached CMS SignedData using Bouncy Castle. Each signing call first logs in to the
 * card with the PIN and uses the certificate of the returned key entry, while isCardPresent and
 * isPinCorrect probe the card without signing.
 */
package com.melnevel.registrar;

import com.melnevel.registrar.exceptions.ProbableIncorrectDriverException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tr.gov.norverix.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;

/**
 * Signs with the key and certificate of the card: XAdES-BES (enveloped) for XML, CAdES (CMS
 * SignedData, detached) for a hash.
 */
public class SignService {

	/**
	 * Namespace of every xades: element created in createSignedProperties.
	 */
	static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * Namespace DOM requires for xmlns attributes set with setAttributeNS.
	 */
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	protected static SignService instance;

	protected SignService() {
	}

	public static SignService getInstance() {
		if (instance == null) {
			instance = new SignService();
		}
		return instance;
	}

	/**
	 * Returns true when SmartCardManager.getInstance completes and false on a SmartCardException;
	 * no PIN is used.
	 */
	public boolean isCardPresent() {
		try {
			SmartCardManager.getInstance();
			return true;
		} catch (SmartCardException e) {
			return false;
		}
	}

	/**
	 * A LoginException counts as a wrong PIN: its message is logged and the method returns false.
	 * Any other SmartCardException reaches the caller as ProbableIncorrectDriverException instead
	 * of false.
	 */
	public boolean isPinCorrect(String pin) throws ProbableIncorrectDriverException {
		try {
			SmartCardManager.getInstance().login(pin);
			return true;
		} catch (LoginException e) {
			LoggerFactory.getLogger(getClass()).error("PIN check failed: {}", e.getMessage());
			return false;
		} catch (SmartCardException e) {
			throw new ProbableIncorrectDriverException(e.getMessage(), e);
		}
	}

	/**
	 * The XML with an enveloped XAdES-BES signature as the last child of its root element.
	 */
	public String signXades(String xml, String pin) throws XMLSignatureException, SmartCardException, ESYAException,
			IOException {
		// Logs in before parsing, so a wrong PIN fails before any XML work. The certificate comes
		// from the same key entry that signs.
		KeyStore.PrivateKeyEntry key = SmartCardManager.getInstance().login(pin);
		X509Certificate certificate = (X509Certificate) key.getCertificate();
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// The XML signature API works on namespace URIs, so the DOM must be parsed
			// namespace-aware for the ds and xades elements to bind.
			builderFactory.setNamespaceAware(true);
			Document document = builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

			// One random Id links the pieces: the signature takes it as its Id,
			// QualifyingProperties points to it through Target, and SignedProperties gets it with
			// a suffix, as in Signature-<uuid>-SignedProperties.
			String signatureId = "Signature-" + UUID.randomUUID();
			Element signedProperties = createSignedProperties(document, certificate, signatureId);

			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
			// A reference with an empty URI covers the whole document. The enveloped transform
			// drops the signature element before digesting, so inserting the signature does not
			// change this digest.
			Reference documentReference = factory.newReference("", sha256,
					Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
					null, null);
			// The second reference digests the SignedProperties element through its Id after
			// exclusive canonicalization, and is typed as XAdES SignedProperties.
			Reference propertiesReference = factory.newReference("#" + signedProperties.getAttribute("Id"), sha256,
					Collections.singletonList(factory.newTransform(CanonicalizationMethod.EXCLUSIVE,
							(TransformParameterSpec) null)),
					"http://uri.etsi.org/01903#SignedProperties", null);
			// SignedInfo, canonicalized exclusively, lists both references and is the part the
			// RSA-SHA256 key operation covers.
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
					List.of(documentReference, propertiesReference));
			// KeyInfo carries the full signing certificate as X509Data.
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
					Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
			// Uses QualifyingProperties, the parent of signedProperties, as the content of the
			// signature's ds:Object.
			XMLObject object = factory.newXMLObject(
					Collections.singletonList(new DOMStructure(signedProperties.getParentNode())), null, null, null);
			XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object),
					signatureId, null);

			// The parent is the root element, so the signature is appended as its last child.
			DOMSignContext signContext = new DOMSignContext(key.getPrivateKey(), document.getDocumentElement());
			// Gives the signature elements the ds prefix, matching the ds prefix declared on
			// QualifyingProperties.
			signContext.setDefaultNamespacePrefix("ds");
			// Registers Id as an ID attribute so the #...-SignedProperties reference resolves; it
			// must run before sign, or dereferencing fails.
			signContext.setIdAttributeNS(signedProperties, null, "Id");
			// Computes both digests and then the signature value with the card's private key, and
			// places the signature in the DOM.
			signature.sign(signContext);

			StringWriter writer = new StringWriter();
			// An identity Transformer with default output settings writes the whole signed
			// document back to text.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (SAXException | ParserConfigurationException | GeneralSecurityException | MarshalException
				| javax.xml.crypto.dsig.XMLSignatureException | TransformerException e) {
			// Parse, setup, signing and output failures are wrapped in the ESYA
			// XMLSignatureException with the cause's message appended. The javax class of the same
			// simple name is written fully qualified to keep the two apart.
			throw new XMLSignatureException("XML imzalanamadı: " + e.getMessage(), e);
		}
	}

	/**
	 * xades:QualifyingProperties (outside the document until the signature takes it into its
	 * ds:Object); returns its SignedProperties element.
	 */
	private Element createSignedProperties(Document document, X509Certificate certificate, String signatureId)
			throws GeneralSecurityException {
		// Created by the document but not attached to it. The explicit xmlns attributes declare
		// the xades and ds prefixes on this element, because createElementNS alone adds no
		// declaration attributes.
		Element qualifying = document.createElementNS(XADES_NS, "xades:QualifyingProperties");
		qualifying.setAttributeNS(XMLNS_NS, "xmlns:xades", XADES_NS);
		qualifying.setAttributeNS(XMLNS_NS, "xmlns:ds", XMLSignature.XMLNS);
		// Target points back to the signature Id, with a leading #.
		qualifying.setAttribute("Target", "#" + signatureId);
		Element signedProperties = child(qualifying, XADES_NS, "xades:SignedProperties", null);
		signedProperties.setAttribute("Id", signatureId + "-SignedProperties");
		Element signatureProperties = child(signedProperties, XADES_NS, "xades:SignedSignatureProperties", null);
		// The current UTC time, truncated to whole seconds, so the text has no fraction and ends
		// in Z.
		child(signatureProperties, XADES_NS, "xades:SigningTime",
				OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString());
		Element cert = child(child(signatureProperties, XADES_NS, "xades:SigningCertificate", null), XADES_NS,
				"xades:Cert", null);
		// CertDigest is the SHA-256 of the DER-encoded certificate, Base64-encoded, with the
		// algorithm named in ds:DigestMethod.
		Element certDigest = child(cert, XADES_NS, "xades:CertDigest", null);
		child(certDigest, XMLSignature.XMLNS, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
		child(certDigest, XMLSignature.XMLNS, "ds:DigestValue", Base64.getEncoder()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
		Element issuerSerial = child(cert, XADES_NS, "xades:IssuerSerial", null);
		// The issuer name is the RFC 2253 form from getName(), and the serial number is the
		// decimal string from BigInteger.toString.
		child(issuerSerial, XMLSignature.XMLNS, "ds:X509IssuerName", certificate.getIssuerX500Principal().getName());
		child(issuerSerial, XMLSignature.XMLNS, "ds:X509SerialNumber", certificate.getSerialNumber().toString());
		return signedProperties;
	}

	/**
	 * Creates a namespaced element in the parent's document, sets its text only when text is
	 * non-null, appends it and returns it, so calls can nest to build a chain.
	 */
	private Element child(Element parent, String namespace, String name, String text) {
		Element element = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * A detached CMS SignedData whose messageDigest attribute is the given SHA-256 hash, with the
	 * card's certificate; DER bytes.
	 */
	public byte[] signCades(byte[] hash, String pin) throws SmartCardException, CMSSignatureException, ESYAException {
		// Logs in with the PIN and signs with the resulting key entry, the same way signXades
		// does.
		KeyStore.PrivateKeyEntry key = SmartCardManager.getInstance().login(pin);
		X509Certificate certificate = (X509Certificate) key.getCertificate();
		// This DigestCalculator ignores whatever is written to it and reports the given hash as a
		// SHA-256 digest. The generator therefore puts the caller's bytes into the messageDigest
		// attribute instead of hashing content. The caller must supply a SHA-256 digest; nothing
		// checks its length.
		DigestCalculator givenHash = new DigestCalculator() {
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
			}

			@Override
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			@Override
			public byte[] getDigest() {
				// Returns a new copy on each call, so the generator never holds the caller's
				// array.
				return hash.clone();
			}
		};
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The provider lambda returns the same calculator for any requested algorithm, and the
			// content signer signs the signed attributes with SHA256withRSA.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(algorithm -> givenHash)
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivateKey()), certificate));
			// Embeds the signing certificate in the SignedData.
			generator.addCertificate(new JcaX509CertificateHolder(certificate));
			// CMSAbsentContent with encapsulate set to false yields a structure that holds no
			// content; getEncoded returns its bytes.
			return generator.generate(new CMSAbsentContent(), false).getEncoded();
		} catch (OperatorCreationException | GeneralSecurityException | CMSException | IOException e) {
			// Generator and encoding failures become CMSSignatureException carrying the cause's
			// message.
			throw new CMSSignatureException("CAdES imzası oluşturulamadı: " + e.getMessage(), e);
		}
	}
}
