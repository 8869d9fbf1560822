/*
 * Medula error shown to the user, carrying only a message.
 */
package com.melnevel.registrar.service;

public class MedulaException extends RegistrarException {

	public MedulaException(String message) {
		super(message);
	}
}
