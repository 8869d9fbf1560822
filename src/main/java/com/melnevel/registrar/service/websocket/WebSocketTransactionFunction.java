/*
 * A wAsync Function callback that handles each PerSignTransaction arriving on the websocket. It
 * asks WebSocketTransactionFactory for the service that matches the request, then starts the
 * transaction with the stored server address, websocket URL and username. After the transaction
 * returns, it runs an optional listener chosen by the request's runtime class.
 */
package com.melnevel.registrar.service.websocket;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.melnevel.gipsy.medula.dto.AbstractPerSignRequest;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;

import java.io.IOException;
import java.util.Map;
import java.util.Observable;

import org.atmosphere.wasync.Function;
import org.slf4j.LoggerFactory;

public class WebSocketTransactionFunction extends Observable implements Function<PerSignTransaction> {

	private String websocketUrl;
	/**
	 * Null when the three-argument constructor is used, which is why on() checks it. Keys are
	 * matched against the request's exact runtime class, so a subclass of a key class does not
	 * match.
	 */
	private Map<Class<? extends AbstractPerSignRequest>, Runnable> listeners;
	private String serverPortAndUrl;
	private String perfektiveUsername;

	public WebSocketTransactionFunction(String websocketUrl, String serverPortAndUrl, String perfektiveUsername) {
		this.serverPortAndUrl = serverPortAndUrl;
		this.websocketUrl = websocketUrl;
		this.perfektiveUsername = perfektiveUsername;
	}

	public WebSocketTransactionFunction(String websocketUrl, String serverPortAndUrl, String perfektiveUsername,
			Map<Class<? extends AbstractPerSignRequest>, Runnable> listeners) {
		this(websocketUrl, serverPortAndUrl, perfektiveUsername);
		this.listeners = listeners;
	}

	@Override
	public void on(PerSignTransaction messageFromWebSocket) {
		// The service is chosen from the request object itself, so the request type decides which
		// transaction runs.
		AbstractWebSocketTransactionService transactionService = WebSocketTransactionFactory.getInstance()
				.getTransactionService(messageFromWebSocket.getRequest());

		try {
			LoggerFactory.getLogger(getClass()).info("firing client state request.");
			transactionService.startTransaction(serverPortAndUrl, websocketUrl, perfektiveUsername,
					messageFromWebSocket);
		} catch (IOException | UnirestException e) {
			throw new RuntimeException(e);
		}

		// The listener runs only after startTransaction has returned normally.
		if (listeners != null) {
			Runnable listener = listeners.get(messageFromWebSocket.getRequest().getClass());
			if (listener != null) {
				listener.run();
			}
		}
	}

}
