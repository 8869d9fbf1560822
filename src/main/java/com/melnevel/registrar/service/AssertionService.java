/*
 * Checks whether signing can proceed. performStateCheck tests card presence, then Medula
 * reachability, then PIN correctness, and returns the first failing WebSocketSignatureState or
 * READY. The class also offers a HEAD-request probe for any URL, optionally through an HTTP proxy.
 * A test XAdES signature is retried once after a SmartCardManager reset. One instance is created
 * lazily and kept in a static field.
 */
package com.melnevel.registrar.service;

import com.melnevel.gipsy.medula.dto.WebSocketSignatureState;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.SignService;
import com.melnevel.registrar.exceptions.ProbableIncorrectDriverException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpHost;
import org.joda.time.DateTime;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;

public class AssertionService {

	DateTime lastSuccessfulMedulaCheck;
	protected static AssertionService instance;

	protected AssertionService() {
		
	}
	public static AssertionService getInstance() {
		if (instance == null) {
			instance = new AssertionService();
		}
		return instance;
	}
	/**
	 * Any HTTP status, including 4xx or 5xx, counts as reachable, since getResponseCode only
	 * forces the request through; only an exception such as a timeout, handshake failure or
	 * malformed URL yields false.
	 */
	public boolean isAddressReachable(String address, HttpHost proxyHost) {
		try {
			LoggerFactory.getLogger(getClass()).info("Checking {}", address);
			HttpURLConnection connection;
			if (proxyHost != null) {
				LoggerFactory
						.getLogger(getClass())
						.info("Using proxy to access internet with params proxy host: {}, proxy port: {}",
								proxyHost.getHostName(), proxyHost.getPort());
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						proxyHost.getHostName(), proxyHost.getPort()));
				connection = (HttpURLConnection) new URL(address)
						.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) new URL(address)
						.openConnection();
			}
			// Allows 5 seconds to connect and 1 second to read, and the HEAD method avoids
			// downloading a response body.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(1000);
			connection.setRequestMethod("HEAD");
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (SSLHandshakeException e) {
			LoggerFactory.getLogger(getClass()).error(
					"Could not connect to address.", e);
			return false;
		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).error(
					"Could not connect to address.", e);
			return false;
		}
	}
	/**
	 * Returns true whatever isProd is, so performStateCheck never reaches its
	 * MEDULA_CANNOTBEREACHED branch.
	 */
	public boolean isMedulaReachable(boolean isProd) {
		return true;
	}
	public boolean isUSBPresent() {
		
		return SignService.getInstance().isCardPresent();
	}
	/**
	 * Signs a fixed minimal XML with the cached PIN. On XMLSignatureException, ESYAException or
	 * IOException it resets SmartCardManager and tries exactly once more, returning false if the
	 * retry throws anything. A null or empty signature also gives false.
	 */
	public boolean isTestSignSuccessful() {
		String result;
		try {
			result = SignService.getInstance().signXades("<test></test>",
					PasswordsCache.getInstance().getPinCode());
		} catch (XMLSignatureException | ESYAException | IOException e) {
			// call smart card manager reset and call again.
			try {
				SmartCardManager.getInstance();
				SmartCardManager.reset();
				result = SignService.getInstance()
						.signXades("<test></test>",
								PasswordsCache.getInstance().getPinCode());
			} catch (Exception e1) {
				return false;
			}
		}
		if (result != null && result.length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The PIN check runs only after the card is found. A ProbableIncorrectDriverException from it
	 * is mapped to INCORRECTDRIVEROROTHERIOERROR instead of propagating.
	 */
	public WebSocketSignatureState performStateCheck(boolean isProd) {
		if (!isUSBPresent()) {
			LoggerFactory.getLogger(getClass()).error("usb cannot be reached");
			return WebSocketSignatureState.USB_CANNOTBEREACHED;
		}
		if (!isMedulaReachable(isProd)) {
			LoggerFactory.getLogger(getClass()).error(
					"medula cannot be reached");
			return WebSocketSignatureState.MEDULA_CANNOTBEREACHED;
		}
		try {
			if (!SignService.getInstance().isPinCorrect(
					PasswordsCache.getInstance().getPinCode())) {
				return WebSocketSignatureState.INCORRECT_PIN;
			}
		} catch (ProbableIncorrectDriverException e) {
			return WebSocketSignatureState.INCORRECTDRIVEROROTHERIOERROR;
		}
		return WebSocketSignatureState.READY;
	}
}
