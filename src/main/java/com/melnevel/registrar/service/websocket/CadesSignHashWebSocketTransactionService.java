/*
 * Signs a hash received over the websocket as a CAdES signature. The request's Base64 hash is
 * decoded and passed with the cached PIN to SignService, and the signed bytes are Base64-encoded
 * into a CadesSignedPersignResponse. Smart card and signature-library exceptions are caught and
 * turned into a failed response with origin USB instead of being thrown. On success, a success
 * tray notification is queued on the JavaFX thread. A single instance is created lazily and handed
 * out by getInstance.
 */
package com.melnevel.registrar.service.websocket;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.melnevel.gipsy.medula.dto.CadesSignedPersignResponse;
import com.melnevel.gipsy.medula.dto.MessageFailureOrigin;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.SignHashRequest;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.SignService;

import gnu.crypto.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HexFormat;

import javafx.application.Platform;
import javafx.util.Duration;

import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;

public class CadesSignHashWebSocketTransactionService extends AbstractWebSocketTransactionService<CadesSignedPersignResponse> {

	/**
	 * Shared instance, filled in by the first getInstance call and returned by every later one.
	 */
	private static CadesSignHashWebSocketTransactionService instance;

	/**
	 * Protected, so instances come from getInstance or from subclasses.
	 */
	protected CadesSignHashWebSocketTransactionService() {
		super();
	}

	public static CadesSignHashWebSocketTransactionService getInstance() {
		if (instance == null) {
			instance = new CadesSignHashWebSocketTransactionService();
		}
		return instance;
	}

	@Override
	protected CadesSignedPersignResponse performActionAndPreparePerSignResponse(PerSignTransaction messageToWebSocket) {
		try {
			// The cast requires the transaction's request to be a SignHashRequest. Any other
			// request type raises a ClassCastException, which none of the catch blocks below
			// handle.
			String base64EncodedHashToBeSigned = ((SignHashRequest) messageToWebSocket.getRequest()).getHash();
			LoggerFactory.getLogger(getClass()).info("Base64 encoded hash:{}", base64EncodedHashToBeSigned);
			byte[] hash = Base64.decode(base64EncodedHashToBeSigned);
			LoggerFactory.getLogger(getClass()).info("hash:{}", HexFormat.of().formatHex(hash));
			// The PIN is fetched from PasswordsCache at signing time, not stored in this service.
			byte[] cadesSigned = SignService.getInstance().signCades(hash, PasswordsCache.getInstance().getPinCode());
			CadesSignedPersignResponse response = new CadesSignedPersignResponse(Base64.encode(cadesSigned));

			// TrayNotification is a JavaFX UI element, so it is posted with runLater. It is shown
			// after this method has already returned the response, and dismisses itself after 3000
			// ms.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("İmza Atıldı");
					tray.setMessage("İmzalama işlemi tamamlanmıştır. Gönderim başlamıştır.");
					tray.setNotification(Notifications.SUCCESS);
					tray.showAndDismiss(new Duration(3000));
				}
			});
			return response;
		} catch (SmartCardException e) {
			CadesSignedPersignResponse response = new CadesSignedPersignResponse();
			response.setFailed(true);
			response.setErrorMessage("USB ye ulaşılamamıştır.");
			response.setOrigin(MessageFailureOrigin.USB);
			return response;
		} catch (CMSSignatureException | ESYAException e) {
			CadesSignedPersignResponse response = new CadesSignedPersignResponse();
			response.setFailed(true);
			response.setErrorMessage(e.getMessage());
			response.setOrigin(MessageFailureOrigin.USB);
			return response;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Left empty, so this response type gets no client-side error display.
	 */
	@Override
	protected void handleErrorsOnClientSide(PerSignTransaction messageFromWebSocket, CadesSignedPersignResponse response) {

	}

}
