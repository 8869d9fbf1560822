/*
 * Checks that while the shared PersistenceService holds its MapDB store open, a second instance's
 * initialize fails with DBException.FileLocked; close() releases the store after each test.
 */
package com.melnevel.registrar.service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mapdb.DBException;

class PersistenceServiceTest {

	final PersistenceService store = PersistenceService.getInstance();

	@AfterEach
	void close() {
		store.close();
	}

	@Test
	void secondOpenIsRefused() {
		store.initialize();
		assertThrows(DBException.FileLocked.class, () -> new PersistenceService().initialize());
	}
}
