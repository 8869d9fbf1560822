/*
 * Reads and writes named string settings through the shared PersistenceService store, prefixing
 * each key with "setting." so that no setting can clash with the store's other keys, such as
 * userConfiguration.
 */
package com.melnevel.registrar.service;

/**
 * Small named settings of the program, kept in the local store.
 */
public class SettingsService {

	private static final String PREFIX = "setting.";

	protected static SettingsService instance;

	protected SettingsService() {
	}

	public static SettingsService getInstance() {
		if (instance == null) {
			instance = new SettingsService();
		}
		return instance;
	}

	public String getSetting(String key) {
		return PersistenceService.getInstance().getValue(PREFIX + key);
	}

	public void saveSetting(String key, String value) {
		PersistenceService.getInstance().putValue(PREFIX + key, value);
	}
}
