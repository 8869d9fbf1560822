package com.melnevel.registrar.exceptions;

/**
 * The card could not be read at all, which usually means a missing or wrong driver.
 */
public class ProbableIncorrectDriverException extends Exception {

	public ProbableIncorrectDriverException(String message, Throwable cause) {
		super(message, cause);
	}
}
