/*
 * Keeps the program's data as JSON strings in one transactional MapDB hash map, opened lazily on
 * first use and shared through a process-wide singleton. initialize runs at start: it loads the
 * stored UserConfiguration into UserConfiguration's shared instance. Every write goes through
 * putValue, which commits at once, so each update is durable when the call returns.
 * savePrescription reads the whole prescription list, changes it and writes it back as one JSON
 * value. close releases the file, and the next access reopens it.
 */
package com.melnevel.registrar.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.registrar.javafx.controller.LoginController;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.slf4j.LoggerFactory;

/**
 * The local store: a MapDB file under ~/persign holding JSON text by key. MapDB locks the file, so
 * a second running copy gets DBException.FileLocked on open.
 */
public class PersistenceService {

	private static final String USER_CONFIGURATION_KEY = "userConfiguration";
	private static final String PRESCRIPTIONS_KEY = "manualPrescriptions";

	protected static PersistenceService instance;

	private final ObjectMapper mapper = new ObjectMapper();
	private DB db;
	/**
	 * Null exactly when db is null: open sets both together and close clears both together.
	 */
	private HTreeMap<String, String> store;

	protected PersistenceService() {
	}

	public static PersistenceService getInstance() {
		if (instance == null) {
			instance = new PersistenceService();
		}
		return instance;
	}

	public void initialize() {
		open();
		String configuration = store.get(USER_CONFIGURATION_KEY);
		if (configuration != null) {
			UserConfiguration stored = fromJson(configuration, UserConfiguration.class);
			if (LoginController.fromUrl) { // the server URL of a persign:// link (set by MainApplication.main) wins
				stored.setDefaultServerUrl(UserConfiguration.getInstance().getDefaultServerUrl());
			}
			UserConfiguration.setInstance(stored);
		} else {
			// Keeps an instance already made, for example one holding a link's server URL, or else
			// creates an empty one.
			UserConfiguration.getInstance();
		}
	}

	public void updateData(UserConfiguration configuration) {
		putValue(USER_CONFIGURATION_KEY, toJson(configuration));
	}

	public void updateDataAfterCrash(UserConfiguration configuration) {
		updateData(configuration);
	}

	public List<EreceteBilgisiWrapper> getSavedManualPrescriptions() {
		open();
		String prescriptions = store.get(PRESCRIPTIONS_KEY);
		if (prescriptions == null) {
			return new ArrayList<EreceteBilgisiWrapper>();
		}
		// The collection type makes Jackson build EreceteBilgisiWrapper elements instead of plain
		// maps.
		return fromJson(prescriptions, mapper.getTypeFactory().constructCollectionType(List.class,
				EreceteBilgisiWrapper.class));
	}

	public void savePrescription(EreceteBilgisiWrapper wrapper) {
		List<EreceteBilgisiWrapper> prescriptions = getSavedManualPrescriptions();
		// Replaces an earlier copy with the same non-null prescription id; wrappers without an id
		// never match, so saving one twice keeps both.
		prescriptions.removeIf(saved -> saved.getPrescriptionId() != null
				&& saved.getPrescriptionId().equals(wrapper.getPrescriptionId()));
		prescriptions.add(wrapper);
		putValue(PRESCRIPTIONS_KEY, toJson(prescriptions));
	}

	public String getValue(String key) {
		open();
		return store.get(key);
	}

	public void putValue(String key, String value) {
		open();
		store.put(key, value);
		// Commits each put on its own; otherwise the change would stay in the open transaction.
		db.commit();
	}

	public void close() {
		if (db != null) {
			db.close();
			// Clearing db makes the next open() reopen the file.
			db = null;
			store = null;
		}
	}

	private void open() {
		if (db == null) {
			File file = new File(System.getProperty("user.home") + "/persign/persign.db");
			file.getParentFile().mkdirs();
			db = DBMaker.fileDB(file).transactionEnable().make();
			store = db.hashMap("store", Serializer.STRING, Serializer.STRING).createOrOpen();
			LoggerFactory.getLogger(getClass()).info("Opened local store {}", file);
		}
	}

	private String toJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			// Wraps Jackson's checked error so that callers need not declare it.
			throw new UncheckedIOException(e);
		}
	}

	private <T> T fromJson(String json, Class<T> type) {
		return fromJson(json, mapper.getTypeFactory().constructType(type));
	}

	private <T> T fromJson(String json, JavaType type) {
		try {
			return mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
