/*
 * User data held as plain strings plus one flag. medulaBransKodu is a String, while
 * EreceteBilgisi.doktorBransKodu is an Integer, so a copy between them has to parse it.
 */
package com.melnevel.gipsy.medula.dto;

public class SimplifiedUserInfo {

	private String name;
	private String surname;
	private String uniqueId;
	/**
	 * The password is kept here as an ordinary field, and no code here links it to
	 * PasswordsCache.medulaPassword.
	 */
	private String medulaPassword;
	private String medulaBransKodu;
	/**
	 * Reads false until set.
	 */
	private boolean needsMedulaPassword;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getMedulaPassword() {
		return medulaPassword;
	}

	public void setMedulaPassword(String medulaPassword) {
		this.medulaPassword = medulaPassword;
	}

	public String getMedulaBransKodu() {
		return medulaBransKodu;
	}

	public void setMedulaBransKodu(String medulaBransKodu) {
		this.medulaBransKodu = medulaBransKodu;
	}

	public boolean isNeedsMedulaPassword() {
		return needsMedulaPassword;
	}

	public void setNeedsMedulaPassword(boolean needsMedulaPassword) {
		this.needsMedulaPassword = needsMedulaPassword;
	}
}
