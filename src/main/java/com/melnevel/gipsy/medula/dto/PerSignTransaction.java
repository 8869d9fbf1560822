/*
 * Pairs one request with its response and a username. Both fields are typed by the abstract bases,
 * so any subclass fits. With class-named JSON typing, each keeps its concrete type through
 * Jackson.
 */
package com.melnevel.gipsy.medula.dto;

public class PerSignTransaction {

	private AbstractPerSignRequest request;
	private AbstractPerSignResponse response;
	private String username;

	public AbstractPerSignRequest getRequest() {
		return request;
	}

	public void setRequest(AbstractPerSignRequest request) {
		this.request = request;
	}

	public AbstractPerSignResponse getResponse() {
		return response;
	}

	public void setResponse(AbstractPerSignResponse response) {
		this.response = response;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
