/*
 * Base of the response messages, typed in JSON by class name in the same way as the requests.
 * failed reads false until set, and errorMessage and origin start null; nothing here ties them to
 * the flag.
 */
package com.melnevel.gipsy.medula.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class AbstractPerSignResponse {

	private boolean failed;
	private String errorMessage;
	private MessageFailureOrigin origin;

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public MessageFailureOrigin getOrigin() {
		return origin;
	}

	public void setOrigin(MessageFailureOrigin origin) {
		this.origin = origin;
	}
}
