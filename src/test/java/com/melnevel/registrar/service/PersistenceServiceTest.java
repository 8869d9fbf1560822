package com.melnevel.registrar.service;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignAction;

import java.util.List;
import java.util.stream.Collectors;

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
	void storesAndReloadsAcrossClose() {
		store.initialize();
		UserConfiguration configuration = UserConfiguration.getNewInstance();
		configuration.setUserEmail("doctor@example.com");
		configuration.setPermittedActions(List.of(PerSignAction.ManualPrescription));
		store.updateData(configuration);
		EreceteBilgisiWrapper wrapper = new EreceteBilgisiWrapper();
		wrapper.setPrescriptionId("p-test");
		wrapper.setMedulaPrescriptionId("1");
		store.savePrescription(wrapper);
		wrapper.setMedulaPrescriptionId("2");
		store.savePrescription(wrapper);
		SettingsService.getInstance().saveSetting("provinceId", "06");
		store.close();
		UserConfiguration.reset();

		store.initialize();
		assertEquals("doctor@example.com", UserConfiguration.getInstance().getUserEmail());
		assertEquals(List.of(PerSignAction.ManualPrescription), UserConfiguration.getInstance().getPermittedActions());
		assertEquals(List.of("2"), store.getSavedManualPrescriptions().stream()
				.filter(saved -> "p-test".equals(saved.getPrescriptionId()))
				.map(EreceteBilgisiWrapper::getMedulaPrescriptionId).collect(Collectors.toList()));
		assertEquals("06", SettingsService.getInstance().getSetting("provinceId"));
	}

	@Test
	void secondOpenIsRefused() {
		store.initialize();
		assertThrows(DBException.FileLocked.class, () -> new PersistenceService().initialize());
	}
}
