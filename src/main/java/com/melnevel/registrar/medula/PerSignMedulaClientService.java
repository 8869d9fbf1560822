/*
 * Signs e-prescription entry and deletion requests with XAdES and sends them through the Medula
 * client inherited from MedulaClientService. A request object is turned into XML with
 * getObjectAsXml, signed by SignService with the card PIN, and stored as UTF-8 bytes in the
 * request DVO. The DVO is then passed to the client's imzaliEreceteGiris or imzaliEreceteSil call.
 * One shared instance is created lazily in a static field, and getInstance also applies proxy host
 * and port to it when a proxy is given.
 */
package com.melnevel.registrar.medula;

import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.ImzaliEreceteSilBilgisi;
import com.melnevel.gipsy.medula.service.MedulaClientService;
import com.melnevel.registrar.SignService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;

import org.apache.cxf.interceptor.Fault;
import org.apache.http.HttpHost;
import org.slf4j.LoggerFactory;

import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisCevapDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisIstekDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilCevapDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilIstekDVO;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;

public class PerSignMedulaClientService extends MedulaClientService {

	/**
	 * Shared by both factory methods: whichever runs first creates it, and every later call
	 * returns the same object.
	 */
	protected static PerSignMedulaClientService instance;

	protected PerSignMedulaClientService() {
		// Registers the UTPasswordCallback under UTPasswordCallback.TEST_USER with the inherited
		// handler registry as part of construction.
		registerHandler(UTPasswordCallback.TEST_USER, new UTPasswordCallback());
	}

	public static PerSignMedulaClientService getInstanceForTestPurposesOnly() {
		if (instance == null) {
			instance = new PerSignMedulaClientService();
		}
		return instance;
	}

	/**
	 * Proxy settings persist on the shared instance: a null proxy leaves whatever an earlier call
	 * set, while a non-null one overwrites both host and port.
	 */
	public static PerSignMedulaClientService getInstance(HttpHost proxy) {
		if (instance == null) {
			instance = new PerSignMedulaClientService();
		}
		if (proxy != null) {
			LoggerFactory.getLogger(PerSignMedulaClientService.class)
					.info("Using proxy {}:{} for medula calls",
							proxy.getHostName(), proxy.getPort());
			instance.setProxyAddress(proxy.getHostName());
			instance.setProxyPort(proxy.getPort());
		}
		return instance;
	}

	public String signXml(String xml, String pinCode)
			throws XMLSignatureException, SmartCardException, ESYAException,
			IOException {
		return SignService.getInstance().signXades(xml, pinCode);
	}

	/**
	 * Mutates and returns the same ereceteGiris object. If signing throws, the exception
	 * propagates before setImzaliErecete runs, so the DVO is left unchanged.
	 */
	public ImzaliEreceteGirisIstekDVO signRecete(
			ImzaliEreceteGirisIstekDVO ereceteGiris, EreceteBilgisi eRecete,
			String pinCode) throws XMLSignatureException, SmartCardException,
			ESYAException, IOException {
		String xml = getObjectAsXml(eRecete);
		LoggerFactory.getLogger(getClass()).info("Object to Sign : {}", xml);
		LoggerFactory.getLogger(getClass()).info(
				"Signing with pincode");
		String signedRecete = signXml(xml, pinCode);
		LoggerFactory.getLogger(getClass()).info(
				"Signed String : {}", signedRecete);
		// An explicit UTF-8 charset keeps the stored bytes independent of the platform default
		// encoding.
		ereceteGiris.setImzaliErecete(signedRecete.getBytes(Charset
				.forName("UTF-8")));
		return ereceteGiris;
	}

	/**
	 * Follows the same steps as signRecete for a deletion request, filling imzaliEreceteSil on the
	 * given DVO and returning it.
	 */
	public ImzaliEreceteSilIstekDVO deleteSignRecete(
			ImzaliEreceteSilIstekDVO ereceteSil, ImzaliEreceteSilBilgisi sil,
			String pinCode) throws XMLSignatureException, SmartCardException,
			ESYAException, IOException {
		String xml = getObjectAsXml(sil);
		LoggerFactory.getLogger(getClass()).info("Object to Sign : {}", xml);
		LoggerFactory.getLogger(getClass()).info(
				"Signing with pincode");
		String signedDeleteRequest = signXml(xml, pinCode);
		LoggerFactory.getLogger(getClass()).info(
				"Signed String : {}", signedDeleteRequest);
		ereceteSil
				.setImzaliEreceteSil(signedDeleteRequest
						.getBytes(Charset.forName("UTF-8")));
		return ereceteSil;
	}

	public ImzaliEreceteSilCevapDVO signAndSendDeleteRecete(String url,
			String medulaUsername, ImzaliEreceteSilIstekDVO silIstekDvo,
			ImzaliEreceteSilBilgisi silmeRequest, String pinCode)
			throws XMLSignatureException, SmartCardException, ESYAException,
			IOException {
		// getClient is evaluated before the argument, so the client is obtained first; if signing
		// then throws, no request is sent.
		return getClient(url, medulaUsername).imzaliEreceteSil(
				deleteSignRecete(silIstekDvo, silmeRequest, pinCode));
	}

	public ImzaliEreceteGirisCevapDVO signAndSendRecete(String url,
			String medulaUsername, ImzaliEreceteGirisIstekDVO istek,
			EreceteBilgisi eRecete, String pinCode) throws Fault,
			XMLSignatureException, SmartCardException, ESYAException,
			IOException {
		return getClient(url, medulaUsername).imzaliEreceteGiris(
				signRecete(istek, eRecete, pinCode));

	}

	/**
	 * Unlike the byte[] overload, this first converts the string with the platform default charset
	 * and then Base64-encodes those bytes.
	 */
	private byte[] encodeBase64(String receteAsXml) {
		return Base64.getEncoder().encode(receteAsXml.getBytes());
	}

	/**
	 * Returns the Base64 text as bytes rather than as a String.
	 */
	public byte[] encodeBase64(byte[] entity) {
		return Base64.getEncoder().encode(entity);
	}

}
