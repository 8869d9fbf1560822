/*
 * A RegistrarException for a rejected login or session; two flags, both false until set, tell
 * whether the server blamed the user name or the password.
 */
package com.melnevel.registrar.service;

public class AuthorizationException extends RegistrarException {

	private boolean wrongUsername;
	private boolean wrongPassword;

	public AuthorizationException(String message) {
		super(message);
	}

	public boolean isWrongUsername() {
		return wrongUsername;
	}

	public void setWrongUsername(boolean wrongUsername) {
		this.wrongUsername = wrongUsername;
	}

	public boolean isWrongPassword() {
		return wrongPassword;
	}

	public void setWrongPassword(boolean wrongPassword) {
		this.wrongPassword = wrongPassword;
	}
}
