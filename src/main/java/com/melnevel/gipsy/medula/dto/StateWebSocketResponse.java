/*
 * Response that adds a WebSocketSignatureState field to the inherited failed flag, errorMessage
 * and origin.
 */
package com.melnevel.gipsy.medula.dto;

public class StateWebSocketResponse extends AbstractPerSignResponse {

	private WebSocketSignatureState state;

	public WebSocketSignatureState getState() {
		return state;
	}

	public void setState(WebSocketSignatureState state) {
		this.state = state;
	}
}
