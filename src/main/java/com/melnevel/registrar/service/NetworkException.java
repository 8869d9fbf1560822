/*
 * Network failure shown to the user, keeping its cause attached.
 */
package com.melnevel.registrar.service;

public class NetworkException extends RegistrarException {

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
