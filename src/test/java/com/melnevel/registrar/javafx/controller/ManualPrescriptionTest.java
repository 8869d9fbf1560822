/*
 * Exercises the manual prescription form. A save sends the prescription to Medula and stores it.
 * The tests cover the four choices of the follow-up dialog (copy, new entry, main menu, list), the
 * alert for each kind of failure, and the mapping between facility code and province. openTheForm
 * runs before every test and opens a freshly filled form, so each test starts from the same
 * entries.
 */
package com.melnevel.registrar.javafx.controller;

import static com.melnevel.registrar.javafx.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.dto.SimplifiedProvince;
import com.melnevel.gipsy.medula.shared.MedulaState;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;

class ManualPrescriptionTest {

	/**
	 * Both fields are set again before each test by openTheForm.
	 */
	LoginController login;
	ManualPrescriptionController form;

	@BeforeEach
	void openTheForm() throws Exception {
		login = login(PerSignAction.ManualPrescription);
		form = f(login, "manualPrescriptionController");
		run(login::proceedToManualPrescription);
		fill(form);
	}

	/**
	 * Packs the three list sizes into one number: diagnoses as hundreds, drugs as tens,
	 * prescription notes as units. For example, 1 diagnosis, 1 drug and 0 notes give 110. The
	 * number stays unambiguous only while the drug and note counts are below 10.
	 */
	int entries() throws Exception {
		return fx(() -> 100 * ((List<?>) f(form, "tanilar")).size() + 10 * ((List<?>) f(form, "ilaclar")).size()
				+ ((List<?>) f(form, "receteAciklamalari")).size());
	}

	/**
	 * Reopens the follow-up dialog for the given prescription and presses one of its buttons by
	 * label, so every choice can be tried from the same saved prescription.
	 */
	void choose(EreceteBilgisi prescription, String button) throws Exception {
		run(() -> form.showCalltoActionDialog(prescription, "1"));
		press(form, "stackPaneContainer", button);
	}

	@Test
	void saveSendsStoresAndOffersNextSteps() throws Exception {
		String number = save(login);
		assertTrue(medula.holds(number));
		EreceteBilgisiWrapper wrapper = stored().get(0);
		assertEquals(number, wrapper.getMedulaPrescriptionId());
		assertEquals(MedulaState.SENT_SUCCESSFUL, wrapper.getState());
		EreceteBilgisi prescription = wrapper.getEreceteBilgisi();
		assertEquals(11349903, prescription.getTesisKodu());
		assertEquals("Tok karnına", prescription.getEreceteIlacBilgisi().get(0).getEreceteIlacAciklamaBilgisi().get(0).getAciklama());
		assertEquals(2, prescription.getEreceteAciklamaBilgisi().size());

		// Copying restores the employee name and the entries from the saved prescription; the next
		// choice, a new entry, clears them back to an empty name and 0.
		press(form, "stackPaneContainer", "Reçete'yi Kopyala");
		assertEquals("Mehmet", text(form, "calisanAd"));
		assertEquals(110, entries());
		choose(prescription, "Başka Reçete gir");
		assertEquals("", text(form, "calisanAd"));
		assertEquals(0, entries());
		choose(prescription, "Ana menüye dön");
		assertTrue(login.mainPane.isVisible());
		choose(prescription, "Reçeteleri Listele");
		ManualPrescriptionTable table = f(login, "manualPrescriptionsTable");
		assertEquals(number, table.table.getItems().get(0).getMedulaPrescriptionId());
		// Listing shows the table and hides both the form's scroll pane and the main page.
		assertFalse(((Node) f(login, "manualPrescriptionScrollPane")).isVisible() || login.mainPane.isVisible());
	}

	@Test
	void refusalsAndInvalidFieldsShowMessages() throws Exception {
		// With the only drug removed and a non-numeric box count typed, the save must end in the
		// alert saying the prescription has no drug information.
		press(form, "ilacListVBox", "Çıkar");
		select(form, "ilac", 1);
		set(form, "kutu", "x");
		save(login);
		assertTrue(alert(login, "E-reçetede ilaç bilgisi bulunmamaktadır."));

		set(form, "kutu", "1");
		// Adds a drug back with a valid box count so the following saves reach the sending step.
		run(() -> form.ilacEkleAction(null));
		// A wrong Medula password, then an unreachable URL, each give their own alert. Each
		// property is put back right after its save, so only one failure is active at a time.
		System.setProperty("medula.test.password", "yanlis");
		save(login);
		System.clearProperty("medula.test.password");
		assertTrue(alert(login, "Bu mesajı Örnekfirma'ya iletiniz:"));

		System.setProperty("medula.test.url", "http://localhost:1/medula");
		save(login);
		System.setProperty("medula.test.url", medula.address());
		assertTrue(alert(login, "Reçete gönderiminde hata alınmıştır."));

		System.setProperty("card.file", "no-card.p12");
		// The card manager is reset so the changed card.file path is used on the next save.
		SmartCardManager.reset();
		save(login);
		assertTrue(alert(login, "USB ye ulaşılamadı"));

		set(form, "calisanAd", "");
		// An empty required field stops the save before anything is sent, so save returns null.
		// The second save then checks that the field is marked invalid and that the
		// incomplete-data alert is shown.
		assertNull(save(login));
		save(login);
		assertTrue(((Node) f(form, "calisanAd")).getStyleClass().contains("invalid-form-item"));
		assertTrue(alert(login, "Girdiğiniz bilgiler içerisinde eksik"));
		set(form, "calisanAd", "Mehmet");
		save(login);
		// Filling the field again and saving removes the invalid marker.
		assertFalse(((Node) f(form, "calisanAd")).getStyleClass().contains("invalid-form-item"));
	}

	@Test
	void facilityCodeAndProvinceRoundTrip() throws Exception {
		// Each code must come back unchanged after createFromPrescription and createPrescription,
		// and must select its province: 11069903 gives province code 6 and 11349903 gives 34.
		for (int code : new int[] { 11069903, 11349903 }) {
			assertEquals(code, (int) fx(() -> {
				EreceteBilgisi prescription = form.createPrescription();
				prescription.setTesisKodu(code);
				form.createFromPrescription(prescription);
				assertEquals(code == 11069903 ? "6" : "34", ((ComboBox<SimplifiedProvince>) f(form, "ilKodu")).getValue().getCode());
				return form.createPrescription().getTesisKodu();
			}));
		}
	}
}
