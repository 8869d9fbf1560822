/*
 * Holds a failed flag, an error message and a SimplifiedUserInfo. It has the same flag and message
 * as AbstractPerSignResponse but does not extend it, so no class name is added to its JSON.
 */
package com.melnevel.gipsy.medula.dto;

public class UserUpdateResult {

	private boolean failed;
	private String errorMessage;
	private SimplifiedUserInfo userInfo;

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

	public SimplifiedUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(SimplifiedUserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
