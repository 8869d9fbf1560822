/*
 * Holds the logged-in user's settings in a replaceable static instance, which PersistenceService
 * writes to JSON with Jackson through the getters and setters. getInstance lazily creates an empty
 * instance, and setInstance installs the one loaded from the store. reset installs a fresh empty
 * instance, while getNewInstance returns one without installing it. The two derived values are
 * marked JsonIgnore, so they are never written into the stored JSON.
 */
package com.melnevel.registrar.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.dto.SimplifiedUserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The logged-in user's settings, kept in the local store by PersistenceService. Secrets are held
 * encrypted only.
 */
public class UserConfiguration {

	protected static UserConfiguration instance;

	private String defaultServerUrl;
	private String userEmail;
	private String passwordPublicEncrypted;
	private String encryptedMedulaPassword;
	private String encryptedPin;
	private boolean rememberMe;
	private Date lastLoginDate;
	/**
	 * Starts empty rather than null so that a new configuration can be iterated at once;
	 * setPermittedActions or stored JSON can still replace it.
	 */
	private List<PerSignAction> permittedActions = new ArrayList<PerSignAction>();
	private SimplifiedUserInfo userInfo;

	public static UserConfiguration getInstance() {
		if (instance == null) {
			instance = new UserConfiguration();
		}
		return instance;
	}

	public static void setInstance(UserConfiguration configuration) {
		instance = configuration;
	}

	public static UserConfiguration getNewInstance() {
		// Unlike reset, the returned object does not become the shared instance.
		return new UserConfiguration();
	}

	public static void reset() {
		instance = new UserConfiguration();
	}

	@JsonIgnore
	public String getUsernameSurname() {
		// Falls back to the e-mail address when no user info has been loaded.
		if (userInfo == null) {
			return userEmail;
		}
		return userInfo.getName() + " " + userInfo.getSurname();
	}

	@JsonIgnore
	public boolean isAdditionalDataPresent() {
		// True only when user info with a unique id and an encrypted PIN are present, plus the
		// encrypted Medula password unless the user needs none; a PIN without that password counts
		// only when isNeedsMedulaPassword is false.
		return userInfo != null && userInfo.getUniqueId() != null && encryptedPin != null
				&& (encryptedMedulaPassword != null || !userInfo.isNeedsMedulaPassword());
	}

	public String getDefaultServerUrl() {
		return defaultServerUrl;
	}

	public void setDefaultServerUrl(String defaultServerUrl) {
		this.defaultServerUrl = defaultServerUrl;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getPasswordPublicEncrypted() {
		return passwordPublicEncrypted;
	}

	public void setPasswordPublicEncrypted(String passwordPublicEncrypted) {
		this.passwordPublicEncrypted = passwordPublicEncrypted;
	}

	public String getEncryptedMedulaPassword() {
		return encryptedMedulaPassword;
	}

	public void setEncryptedMedulaPassword(String encryptedMedulaPassword) {
		this.encryptedMedulaPassword = encryptedMedulaPassword;
	}

	public String getEncryptedPin() {
		return encryptedPin;
	}

	public void setEncryptedPin(String encryptedPin) {
		this.encryptedPin = encryptedPin;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public List<PerSignAction> getPermittedActions() {
		return permittedActions;
	}

	public void setPermittedActions(List<PerSignAction> permittedActions) {
		this.permittedActions = permittedActions;
	}

	public SimplifiedUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(SimplifiedUserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
