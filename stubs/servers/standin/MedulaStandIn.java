// Stand-in for SGK's Medula SOAP service saglikTesisiReceteIslemleriWS, which cannot be had here.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Key;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.WSConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tr.gov.sgk.gss.eczane.ws.servisler.EreceteDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisCevapDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisIstekDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilCevapDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilIstekDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.SaglikTesisiReceteIslemleri;

public class MedulaStandIn {

	private static final String TEST_USER = "99999999990";
	private static final String NUMBER_CHARS = "ABCDEFGHJKLMNPRSTUVYZ0123456789";

	/**
	 * Users and their passwords come from the data file and the test user, not from Medula's own
	 * user accounts.
	 */
	private final Map<String, String> passwords = new HashMap<>();
	/**
	 * Issued prescription numbers are kept only in memory, so a restart forgets them all, whereas
	 * Medula keeps the prescriptions it has registered.
	 */
	private final Set<String> prescriptions = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private Server server;
	private int port;
	private String address;

	/** Users: the data file's doctors with a TC number (uniqueId) and their medulaPassword, and the test user. */
	public MedulaStandIn(Path dataFile) throws IOException {
		for (JsonNode user : new ObjectMapper().readTree(dataFile.toFile()).get("users")) {
			if (user.hasNonNull("uniqueId")) {
				passwords.put(user.get("uniqueId").asText(), user.path("medulaPassword").asText());
			}
		}
		passwords.put(TEST_USER, TEST_USER);
	}

	public int start(int port) throws IOException {
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		this.port = port;
		address = "http://localhost:" + port + "/medula/saglikTesisiReceteIslemleriWS";
		Map<String, Object> security = new HashMap<>();
		security.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
		security.put(ConfigurationConstants.PASSWORD_TYPE, WSConstants.PW_TEXT);
		security.put(ConfigurationConstants.PW_CALLBACK_REF, (CallbackHandler) this::password);
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setServiceClass(SaglikTesisiReceteIslemleri.class);
		factory.setServiceBean(new Service());
		factory.setAddress(address);
		factory.getInInterceptors().add(new WSS4JInInterceptor(security));
		server = factory.create();
		return port;
	}

	public String address() {
		return address;
	}

	public void stop() {
		server.destroy();
		JettyHTTPServerEngineFactory.destroyForPort(port);
	}

	public boolean holds(String ereceteNo) {
		return prescriptions.contains(ereceteNo);
	}

	private void password(Callback[] callbacks) {
		for (Callback callback : callbacks) {
			if (callback instanceof WSPasswordCallback) {
				WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
				passwordCallback.setPassword(passwords.get(passwordCallback.getIdentifier()));
			}
		}
	}

	/** Parses the signed XML and checks its signature (which must cover the whole document); returns the document. */
	private static Document verified(byte[] xml) throws Exception {
		DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
		builders.setNamespaceAware(true);
		Document document = builders.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		markIds(document.getDocumentElement());
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			throw new XMLSignatureException("imza bulunamadı");
		}
		DOMValidateContext context = new DOMValidateContext(new CertificateKeySelector(), signatures.item(0));
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		boolean wholeDocument = signature.getSignedInfo().getReferences().stream()
				.anyMatch(reference -> "".equals(((Reference) reference).getURI()));
		if (!wholeDocument || !signature.validate(context)) {
			throw new XMLSignatureException("imza geçersiz");
		}
		return document;
	}

	private static void markIds(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if ("Id".equalsIgnoreCase(attribute.getName())) {
				element.setIdAttributeNode(attribute, true);
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				markIds((Element) child);
			}
		}
	}

	private static NodeList elements(Document document, String name) {
		return document.getElementsByTagNameNS("*", name);
	}

	private String newNumber() {
		String number;
		do {
			StringBuilder builder = new StringBuilder("1");
			for (int i = 0; i < 6; i++) {
				builder.append(NUMBER_CHARS.charAt(random.nextInt(NUMBER_CHARS.length())));
			}
			number = builder.toString();
		} while (!prescriptions.add(number));
		return number;
	}

	private static class CertificateKeySelector extends KeySelector {

		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			if (keyInfo != null) {
				for (Object info : keyInfo.getContent()) {
					if (info instanceof X509Data) {
						for (Object item : ((X509Data) info).getContent()) {
							if (item instanceof X509Certificate) {
								Key key = ((X509Certificate) item).getPublicKey();
								return () -> key;
							}
						}
					}
				}
			}
			throw new KeySelectorException("KeyInfo içinde X509 sertifikası yok");
		}
	}

	private class Service implements SaglikTesisiReceteIslemleri {

		@Override
		public ImzaliEreceteGirisCevapDVO imzaliEreceteGiris(ImzaliEreceteGirisIstekDVO request) {
			ImzaliEreceteGirisCevapDVO answer = new ImzaliEreceteGirisCevapDVO();
			Document document;
			try {
				document = verified(request.getImzaliErecete());
			} catch (Exception e) {
				answer.setSonucKodu("9001");
				answer.setSonucMesaji("E-reçete imzası doğrulanamadı: " + e.getMessage());
				return answer;
			}
			// Only the presence of drug and diagnosis elements is checked here, while Medula
			// checks the prescription's content before giving it a number.
			if (elements(document, "ereceteIlacBilgisi").getLength() == 0) {
				answer.setSonucKodu("9002");
				answer.setSonucMesaji("E-reçetede ilaç bilgisi bulunmamaktadır.");
			} else if (elements(document, "ereceteTaniBilgisi").getLength() == 0) {
				answer.setSonucKodu("9003");
				answer.setSonucMesaji("E-reçetede tanı bilgisi bulunmamaktadır.");
			} else {
				EreceteDVO erecete = new EreceteDVO();
				erecete.setEreceteNo(newNumber());
				answer.setEreceteDVO(erecete);
				answer.setSonucKodu("0000");
				answer.setSonucMesaji("İşlem başarılı.");
			}
			return answer;
		}

		@Override
		public ImzaliEreceteSilCevapDVO imzaliEreceteSil(ImzaliEreceteSilIstekDVO request) {
			ImzaliEreceteSilCevapDVO answer = new ImzaliEreceteSilCevapDVO();
			Document document;
			try {
				document = verified(request.getImzaliEreceteSil());
			} catch (Exception e) {
				answer.setSonucKodu("9001");
				answer.setSonucMesaji("E-reçete silme isteğinin imzası doğrulanamadı: " + e.getMessage());
				return answer;
			}
			NodeList numbers = elements(document, "ereceteNo");
			String number = numbers.getLength() == 0 ? null : numbers.item(0).getTextContent().trim();
			if (number != null && prescriptions.remove(number)) {
				answer.setSonucKodu("0000");
				answer.setSonucMesaji(number + " numaralı e-reçete silinmiştir.");
			} else {
				answer.setSonucKodu("9004");
				answer.setSonucMesaji(number + " numaralı e-reçete bulunamadı.");
			}
			return answer;
		}
	}
}
