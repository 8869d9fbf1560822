package com.melnevel.registrar.service.medula;

public class SystemNotReadyException extends Exception {

	public SystemNotReadyException(String message) {
		super(message);
	}
}
