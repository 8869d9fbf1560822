/*
 * The base class fixes the order of work. First the performer builds the answer for the request's
 * e-prescription. Then a failed response queues a tray error notice. Then the transaction is
 * posted back to the server. One lazily created instance and one performer serve every request
 * routed here.
 */
package com.melnevel.registrar.service.websocket;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.PrescriptionSignPerSignResponse;
import com.melnevel.gipsy.medula.dto.PrescriptionWebSocketRequest;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.medula.MedulaSendPrescriptionPerformer;

import javafx.application.Platform;
import javafx.util.Duration;

/**
 * Signs the prescription the server pushed and sends it to Medula.
 */
public class PrescriptionWebSocketTransactionService extends AbstractWebSocketTransactionService<PrescriptionSignPerSignResponse> {

	/**
	 * Set on the first getInstance call and returned on every later call.
	 */
	protected static PrescriptionWebSocketTransactionService instance;

	/**
	 * Shared by every transaction this instance answers.
	 */
	private final MedulaSendPrescriptionPerformer performer = new MedulaSendPrescriptionPerformer(null);

	protected PrescriptionWebSocketTransactionService() {
	}

	public static PrescriptionWebSocketTransactionService getInstance() {
		if (instance == null) {
			instance = new PrescriptionWebSocketTransactionService();
		}
		return instance;
	}

	/**
	 * A SOAP fault (e.g. a refused Medula password) still gets an answer to the server.
	 */
	@Override
	protected PrescriptionSignPerSignResponse performActionAndPreparePerSignResponse(PerSignTransaction transaction) {
		// WebSocketTransactionFactory routes only PrescriptionWebSocketRequest instances to this
		// service, so the cast holds for requests that come through it.
		PrescriptionWebSocketRequest request = (PrescriptionWebSocketRequest) transaction.getRequest();
		// The test-connection flag is read on each call, so each request follows whichever
		// connection is current at that moment.
		return performer.performAndAnswerFaults(request.getErecete(),
				GipsyIntegrationService.getInstance().isCurrentConnectionTest());
	}

	@Override
	protected void handleErrorsOnClientSide(PerSignTransaction transaction, PrescriptionSignPerSignResponse response) {
		// Only failed responses show anything; a successful one passes on with no notice.
		if (response.isFailed()) {
			// Tray windows must be built on the JavaFX application thread. runLater only queues
			// the work and returns at once, so the base class posts the response without waiting
			// for the notice.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("Reçete Gönderilemedi");
					tray.setMessage(response.getErrorMessage());
					tray.setNotification(Notifications.ERROR);
					tray.showAndDismiss(new Duration(3000));
				}
			});
		}
	}
}
