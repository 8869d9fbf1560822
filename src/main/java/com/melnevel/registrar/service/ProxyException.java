package com.melnevel.registrar.service;

/**
 * A malformed ~/persign/proxy.properties. Unchecked, since the proxy is read deep inside calls
 * that declare no such error; the start shows it as the proxy alert.
 */
public class ProxyException extends RuntimeException {

	public ProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
