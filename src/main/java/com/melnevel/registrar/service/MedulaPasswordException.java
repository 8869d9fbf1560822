/*
 * Medula password error with a header and an HTML help detail.
 */
package com.melnevel.registrar.service;

public class MedulaPasswordException extends RegistrarException {

	public MedulaPasswordException(String header, String detail) {
		super(header, detail);
	}
}
