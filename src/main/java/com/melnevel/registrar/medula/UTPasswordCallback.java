/*
 * Supplies the password for each WS-Security password callback. The fixed test identity gets a
 * test password, and any other identifier gets the cached Medula password. Callbacks of other
 * types are left untouched.
 */
package com.melnevel.registrar.medula;

import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.utils.PropertiesUtils;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Gives the UsernameToken password for a Medula call: the test password for the test user, the
 * user's Medula password otherwise.
 */
public class UTPasswordCallback implements CallbackHandler {

	public static final String TEST_USER = "99999999990";

	@Override
	public void handle(Callback[] callbacks) {
		for (Callback callback : callbacks) {
			if (callback instanceof WSPasswordCallback) {
				WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
				if (TEST_USER.equals(passwordCallback.getIdentifier())) {
					passwordCallback.setPassword(getTestPassword());
				} else {
					passwordCallback.setPassword(PasswordsCache.getInstance().getMedulaPassword());
				}
			}
		}
	}

	private String getTestPassword() {
		// A system property takes precedence over the properties file, so a run can override the
		// password without editing files; TEST_USER is passed to the file lookup as its default
		// value.
		String password = System.getProperty("medula.test.password");
		if (password != null) {
			return password;
		}
		return PropertiesUtils.getStringValue("medula.test.password", TEST_USER);
	}
}
