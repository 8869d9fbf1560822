/*
 * Reports the state of the signing setup. performActionAndPreparePerSignResponse asks
 * AssertionService for a state check, stores the resulting WebSocketSignatureState in a
 * StateWebSocketResponse, and attaches an explanatory message for four failure states.
 * handleErrorsOnClientSide maps five states to error tray notifications, each shown on the JavaFX
 * thread for 3000 ms. The two methods cover different sets of states:
 * TESTSIGNATURE_COULDNOTBEPERFORMED gets a notification but no message, and a state matching no
 * branch passes through with neither. A single instance is created lazily through getInstance.
 */
package com.melnevel.registrar.service.websocket;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.StateWebSocketResponse;
import com.melnevel.gipsy.medula.dto.WebSocketSignatureState;
import com.melnevel.registrar.service.AssertionService;

import javafx.application.Platform;
import javafx.util.Duration;

public class StateWebSocketTransactionService extends AbstractWebSocketTransactionService<StateWebSocketResponse> {

	/**
	 * Protected rather than private, so subclasses and classes in this package can reach the
	 * shared instance.
	 */
	protected static StateWebSocketTransactionService instance;

	public static StateWebSocketTransactionService getInstance() {
		if (instance == null) {
			instance = new StateWebSocketTransactionService();
		}
		return instance;
	}

	protected StateWebSocketTransactionService() {
	}

	@Override
	protected void handleErrorsOnClientSide(PerSignTransaction messageFromWebSocket, StateWebSocketResponse response) {
		// Each branch calls equals on the state, so a response with a null state throws a
		// NullPointerException here. The branches are exclusive, so at most one notification is
		// queued per call.
		if(response.getState().equals(WebSocketSignatureState.INCORRECT_PIN)){
			// runLater hands the notification to the JavaFX application thread, and this method
			// returns before the notification appears.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("Hatalı Pin");
					tray.setMessage("Pin kodu hatalıdır.");
					tray.setNotification(Notifications.ERROR);
					tray.showAndDismiss(new Duration(3000));
				}
			});
		}else if(response.getState().equals(WebSocketSignatureState.INCORRECTDRIVEROROTHERIOERROR)){
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("İmza'ya erişilemedi");
					tray.setMessage("Sürücüler yüklü olmayabilir.");
					tray.setNotification(Notifications.ERROR);
					tray.showAndDismiss(new Duration(3000));
				}
			});
		}else if(response.getState().equals(WebSocketSignatureState.MEDULA_CANNOTBEREACHED)){
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("SGK Erişimi");
					tray.setMessage("SGK sistemine erişilemedi.");
					tray.setNotification(Notifications.ERROR);
					tray.showAndDismiss(new Duration(3000));
				}
			});
		}else if(response.getState().equals(WebSocketSignatureState.TESTSIGNATURE_COULDNOTBEPERFORMED)) {
			// This state has a notification but no matching message in
			// performActionAndPreparePerSignResponse.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("İmza hatası");
					tray.setMessage("Test imzası atılamadı.");
					tray.setNotification(Notifications.ERROR);
					tray.showAndDismiss(new Duration(3000));
				}
			});
		}else if(response.getState().equals(WebSocketSignatureState.USB_CANNOTBEREACHED)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					TrayNotification tray = new TrayNotification();
					tray.setTitle("USB hatası");
					tray.setMessage("USB'ye ulaşılamadı.");
					tray.setNotification(Notifications.ERROR);
					tray.showAndDismiss(new Duration(3000));
				}
			});
		}
	}

	@Override
	protected StateWebSocketResponse performActionAndPreparePerSignResponse(PerSignTransaction messageToWebSocket) {
		StateWebSocketResponse stateResponse = new StateWebSocketResponse();
		// The state returned by AssertionService is stored unchanged, and the message chosen below
		// depends only on that state.
		stateResponse.setState(AssertionService.getInstance().performStateCheck(false));

			// Only four states receive a message. For example, a TESTSIGNATURE_COULDNOTBEPERFORMED
			// result is returned with its error message left unset.
			if(stateResponse.getState().equals(WebSocketSignatureState.INCORRECT_PIN)){
				stateResponse.setErrorMessage("E-imza PIN numarası yanlıştır. PIN numarasını 3 kez farklı girdiyseniz E-imza kilitlenmiş olabilir.");
			}else if(stateResponse.getState().equals(WebSocketSignatureState.INCORRECTDRIVEROROTHERIOERROR)){
				stateResponse.setErrorMessage("E-imza sürücüleri ile ilgili bir hata oluşmuştur. Sürücülerin yüklendiğinden emin olunuz.");
			}else if(stateResponse.getState().equals(WebSocketSignatureState.USB_CANNOTBEREACHED)){
				stateResponse.setErrorMessage("E-imza USB'sine erişilemiştir. USB'nin takılı olduğuna emin olunuz. Takılı ise, çıkarıp tekrar takmayı deneyiniz. Eğer problem devam ederse, E-imza sürücülerini tekrar yüklemek gerekebilir.");
			}else if(stateResponse.getState().equals(WebSocketSignatureState.MEDULA_CANNOTBEREACHED)){
				stateResponse.setErrorMessage("SGK Medula'ya ulaşılamamıştır.");
			}
		return stateResponse;
	}

}
