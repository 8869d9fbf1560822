/*
 * Response that adds a signature string to the inherited failure fields.
 */
package com.melnevel.gipsy.medula.dto;

public class CadesSignedPersignResponse extends AbstractPerSignResponse {

	private String signature;

	/**
	 * The no-argument constructor lets Jackson create the object when reading JSON.
	 */
	public CadesSignedPersignResponse() {
	}

	public CadesSignedPersignResponse(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
