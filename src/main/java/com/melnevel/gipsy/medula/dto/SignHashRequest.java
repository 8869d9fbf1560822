/*
 * Request carrying a hash as text, beside the inherited date and identifier.
 */
package com.melnevel.gipsy.medula.dto;

public class SignHashRequest extends AbstractPerSignRequest {

	private String hash;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
