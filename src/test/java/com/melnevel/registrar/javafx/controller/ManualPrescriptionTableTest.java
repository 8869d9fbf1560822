/*
 * Saves two manual prescriptions, opens the prescription table and checks deletion. Deleting a row
 * removes it at Medula and marks the stored copy DELETED. Deleting a number Medula does not know
 * shows an alert and leaves the stored state unchanged. Rows are found by their Medula
 * prescription number, and delete buttons are found through the table's rendered cells.
 */
package com.melnevel.registrar.javafx.controller;

import static com.melnevel.registrar.javafx.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.shared.MedulaState;
import com.melnevel.registrar.service.PersistenceService;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.Test;

class ManualPrescriptionTableTest {

	/**
	 * Throws NoSuchElementException when no row has the number, which fails the test at that
	 * point.
	 */
	static EreceteBilgisiWrapper row(List<EreceteBilgisiWrapper> rows, String number) {
		return rows.stream().filter(w -> number.equals(w.getMedulaPrescriptionId())).findFirst().get();
	}

	static void delete(ManualPrescriptionTable table, String number) throws Exception {
		run(() -> {
			// CSS and layout are applied first so the table creates its cells; without them the
			// delete buttons would not exist for lookupAll to find.
			table.applyCss();
			table.layout();
			// The button's grandparent is taken as the TableCell, and its item is the row's
			// wrapper, so a button matches only when its text is Sil and its row has the given
			// number.
			table.lookupAll(".button").stream().map(Button.class::cast).filter(button -> "Sil".equals(button.getText()) && number
					.equals(((EreceteBilgisiWrapper) ((TableCell<?, ?>) button.getParent().getParent()).getItem()).getMedulaPrescriptionId()))
					.findFirst().get().fire();
		});
	}

	@Test
	void listsSavedAndDeletesAtMedula() throws Exception {
		LoginController login = login(PerSignAction.ManualPrescription);
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			run(login::proceedToManualPrescription);
			fill(f(login, "manualPrescriptionController"));
			numbers.add(save(login));
		}
		run(login::proceedToManualPrescriptionTable);
		ManualPrescriptionTable table = f(login, "manualPrescriptionsTable");
		assertEquals(numbers, table.table.getItems().stream().map(EreceteBilgisiWrapper::getMedulaPrescriptionId).toList());

		delete(table, numbers.get(0));
		assertFalse(medula.holds(numbers.get(0)));
		assertEquals(MedulaState.DELETED, row(stored(), numbers.get(0)).getState());
		fx(() -> {
			// Renewing through the login controller reloads the data, and the deleted row must
			// still show DELETED afterwards.
			login.handleRenewAction(null);
			return null;
		});
		assertEquals(MedulaState.DELETED, row(table.table.getItems(), numbers.get(0)).getState());

		EreceteBilgisiWrapper other = row(stored(), numbers.get(1));
		// Giving the stored copy a number the Medula server does not hold sets up the not-found
		// path of delete.
		other.setMedulaPrescriptionId("1YOKTUR");
		PersistenceService.getInstance().savePrescription(other);
		run(() -> table.setPrescriptions(table.refreshData()));
		delete(table, "1YOKTUR");
		assertTrue(alert(login, "1YOKTUR numaralı e-reçete bulunamadı."));
		// A failed delete leaves the stored state at SENT_SUCCESSFUL.
		assertEquals(MedulaState.SENT_SUCCESSFUL, row(stored(), "1YOKTUR").getState());
	}
}
