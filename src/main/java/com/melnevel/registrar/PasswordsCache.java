/*
 * Process-wide holder of three strings, reached through getInstance. Values stay until they are
 * overwritten or reset is called. reset clears all three at once, so each getter then returns null
 * until its setter runs again.
 */
package com.melnevel.registrar;

/**
 * Keeps the decrypted passwords and the card PIN in memory for the running session only.
 */
public class PasswordsCache {

	protected static PasswordsCache instance;

	private String perfektivePassword;
	private String medulaPassword;
	private String pinCode;

	protected PasswordsCache() {
	}

	public static PasswordsCache getInstance() {
		if (instance == null) {
			instance = new PasswordsCache();
		}
		return instance;
	}

	public void reset() {
		perfektivePassword = null;
		medulaPassword = null;
		pinCode = null;
	}

	public String getPerfektivePassword() {
		return perfektivePassword;
	}

	public void setPerfektivePassword(String perfektivePassword) {
		this.perfektivePassword = perfektivePassword;
	}

	public String getMedulaPassword() {
		return medulaPassword;
	}

	public void setMedulaPassword(String medulaPassword) {
		this.medulaPassword = medulaPassword;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}
}
