/*
 * Maps a pushed request to the singleton service that answers it by checking the request's runtime
 * class. A request type with no matching service fails fast instead of going unanswered.
 */
package com.melnevel.registrar.service.websocket;

import com.melnevel.gipsy.medula.dto.AbstractPerSignRequest;
import com.melnevel.gipsy.medula.dto.PrescriptionWebSocketRequest;
import com.melnevel.gipsy.medula.dto.SignHashRequest;
import com.melnevel.gipsy.medula.dto.StateWebSocketRequest;

/**
 * Picks the service that answers a request pushed over the websocket.
 */
public class WebSocketTransactionFactory {

	protected static WebSocketTransactionFactory instance;

	protected WebSocketTransactionFactory() {
	}

	public static WebSocketTransactionFactory getInstance() {
		if (instance == null) {
			instance = new WebSocketTransactionFactory();
		}
		return instance;
	}

	/**
	 * The instanceof checks run in order, so a subclass of an earlier type gets the earlier
	 * service. A null request passes every check and fails with NullPointerException at getClass.
	 */
	public AbstractWebSocketTransactionService<?> getTransactionService(AbstractPerSignRequest request) {
		if (request instanceof StateWebSocketRequest) {
			return StateWebSocketTransactionService.getInstance();
		}
		if (request instanceof SignHashRequest) {
			return CadesSignHashWebSocketTransactionService.getInstance();
		}
		if (request instanceof PrescriptionWebSocketRequest) {
			return PrescriptionWebSocketTransactionService.getInstance();
		}
		throw new IllegalArgumentException("No transaction service for " + request.getClass().getName());
	}
}
