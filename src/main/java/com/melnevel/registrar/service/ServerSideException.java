/*
 * Server-side error for the user, built from a message with or without a cause.
 */
package com.melnevel.registrar.service;

public class ServerSideException extends RegistrarException {

	public ServerSideException(String message) {
		super(message);
	}

	public ServerSideException(String message, Throwable cause) {
		super(message, cause);
	}
}
