package com.melnevel.registrar.service;

/**
 * Base of the errors shown to the user. The detailed description is HTML help that the error
 * details dialog shows; wrongServer marks an address that answers but is no Perfektive server.
 */
public class RegistrarException extends Exception {

	private String detailedDescription;
	private boolean wrongServer;

	public RegistrarException(String message) {
		super(message);
	}

	public RegistrarException(String message, String detailedDescription) {
		super(message);
		this.detailedDescription = detailedDescription;
	}

	public RegistrarException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public boolean isWrongServer() {
		return wrongServer;
	}

	public void setWrongServer(boolean wrongServer) {
		this.wrongServer = wrongServer;
	}
}
