package com.melnevel.registrar.service.websocket;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.melnevel.gipsy.medula.dto.AbstractPerSignResponse;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.registrar.service.GipsyIntegrationService;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * Answers one request the server pushed over the websocket: runs the action, lets the client show
 * its notice, and posts the transaction with the response back to the server.
 */
public abstract class AbstractWebSocketTransactionService<T extends AbstractPerSignResponse> {

	protected abstract T performActionAndPreparePerSignResponse(PerSignTransaction transaction);

	/**
	 * Called for every response; each service decides itself which responses need a notice.
	 */
	protected abstract void handleErrorsOnClientSide(PerSignTransaction transaction, T response);

	public void startTransaction(String serverPortAndUrl, String websocketUrl, String username, PerSignTransaction transaction) throws IOException, UnirestException {
		T response = performActionAndPreparePerSignResponse(transaction);
		handleErrorsOnClientSide(transaction, response);
		transaction.setResponse(response);
		transaction.setUsername(username);
		LoggerFactory.getLogger(getClass()).info("Posting response of {} (failed: {}) to {}", transaction.getRequest().getClass().getSimpleName(), response.isFailed(), serverPortAndUrl);
		GipsyIntegrationService.getInstance().postTransaction(serverPortAndUrl, transaction);
	}
}
