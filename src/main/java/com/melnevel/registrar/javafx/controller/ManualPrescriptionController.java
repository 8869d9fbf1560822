/*
 * Builds an electronic prescription from a JavaFX form, sends it through
 * MedulaSendPrescriptionPerformer and stores it locally when the send succeeds. setParent must run
 * first, because alerts, navigation and the send performer all go through the LoginController it
 * receives. initializeLists resets the form each time it is shown and, on its first call only,
 * loads reference data into the combos and registers listeners. Diagnoses, drugs and prescription
 * notes go into three working lists, each mirrored by a row with its own remove button.
 * savePrescriptionAction validates, assembles through createPrescription, sends and maps the
 * response to a MedulaState, while createFromPrescription refills the form from an existing
 * prescription.
 */
package com.melnevel.registrar.javafx.controller;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.melnevel.gipsy.medula.EreceteAciklamaBilgisi;
import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.EreceteIlacAciklamaBilgisi;
import com.melnevel.gipsy.medula.EreceteIlacBilgisi;
import com.melnevel.gipsy.medula.EreceteTaniBilgisi;
import com.melnevel.gipsy.medula.KisiBilgisi;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.MessageFailureOrigin;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.PrescriptionSignPerSignResponse;
import com.melnevel.gipsy.medula.dto.PrescriptionWebSocketRequest;
import com.melnevel.gipsy.medula.dto.SimplifiedDrug;
import com.melnevel.gipsy.medula.dto.SimplifiedIcd10;
import com.melnevel.gipsy.medula.dto.SimplifiedMedulaListItem;
import com.melnevel.gipsy.medula.dto.SimplifiedProvince;
import com.melnevel.gipsy.medula.dto.SimplifiedUserInfo;
import com.melnevel.gipsy.medula.shared.MedulaState;
import com.melnevel.registrar.javafx.AlertListenerService;
import com.melnevel.registrar.javafx.AutoCompleteComboBoxListener;
import com.melnevel.registrar.service.AuthorizationException;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.MedulaException;
import com.melnevel.registrar.service.NetworkException;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.ReferenceDataService;
import com.melnevel.registrar.service.ServerSideException;
import com.melnevel.registrar.service.SettingsService;
import com.melnevel.registrar.service.medula.MedulaDeletePrescriptionPerformer;
import com.melnevel.registrar.service.medula.MedulaSendPrescriptionPerformer;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import org.apache.cxf.common.util.StringUtils;
import org.slf4j.LoggerFactory;

public class ManualPrescriptionController implements AlertListenerService {

	/**
	 * Created in setParent, so it stays null until setParent has been called, and
	 * savePrescriptionAction depends on it.
	 */
	MedulaSendPrescriptionPerformer sendPerformer;
	MedulaDeletePrescriptionPerformer deletePerformer;
	/**
	 * Guards the one-time setup block in initializeLists, so reference data loads and listeners
	 * register once no matter how often the form is reopened.
	 */
	protected boolean isInitialized = false;

	@FXML
	private StackPane stackPaneContainer;

	@FXML
	private ResourceBundle resources;

	@FXML
	private HBox ilacAciklamaHbox;

	@FXML
	private VBox ilacBilgileriVBox;

	@FXML
	private JFXDatePicker date;

	@FXML
	private URL location;

	@FXML
	private AnchorPane manualPRescriptionView;

	@FXML
	private JFXTextField protokolNo;

	@FXML
	private JFXComboBox<SimplifiedProvince> ilKodu;

	@FXML
	private JFXTextField tckimlik;

	@FXML
	private JFXTextField kurum;

	@FXML
	private JFXTextField calisanAd;

	@FXML
	private JFXTextField receteAciklama;

	@FXML
	private JFXTextField calisanSoyad;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> receteTuru;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> receteAltTuru;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> provizyonTipi;

	@FXML
	private JFXComboBox<SimplifiedIcd10> tani;

	@FXML
	private JFXButton taniEkle;

	@FXML
	private JFXComboBox<SimplifiedDrug> ilac;

	@FXML
	private JFXTextField kutu;

	@FXML
	private JFXTextField birimdeBir;

	@FXML
	private JFXTextField kez;

	@FXML
	private JFXTextField adet;

	@FXML
	private JFXTextField ilacAciklama;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> birim;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> periyod;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> uygulamaYontemi;

	@FXML
	private JFXButton ilacEkle;

	@FXML
	private VBox tanilarListVBox;

	@FXML
	private JFXRadioButton frequentIcd10Radio;

	@FXML
	private ToggleGroup diagnosisScope;

	@FXML
	private JFXRadioButton allIcd10Radio;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> ilacAciklamaTuru;

	@FXML
	private VBox ilacListVBox;

	@FXML
	private VBox receteAciklamalariListVBox;

	@FXML
	private JFXComboBox<SimplifiedMedulaListItem> receteAciklamaTuru;

	@FXML
	private JFXButton ilacAciklamaEkle;

	@FXML
	private JFXButton baskaReceteAciklamaEkle;

	boolean formValid = false;

	/**
	 * Switches the ICD-10 combo between the full list and the frequent list, depending on whether
	 * the "all" radio is selected. The old key handler is detached before a fresh
	 * AutoCompleteComboBoxListener is built over the new items, so handlers never stack up, and
	 * the editor text is cleared so typed text from the previous list does not carry over.
	 */
	@FXML
	void allIcd10Action(ActionEvent event) {
		if (allIcd10Radio.isSelected()) {
			tani.removeEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.setItems(FXCollections.observableArrayList(allIcd10));
			taniEventHandler = new AutoCompleteComboBoxListener<SimplifiedIcd10>(tani);
			tani.addEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.getEditor().setText("");
		} else {
			tani.removeEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.setItems(FXCollections.observableArrayList(frequentIcd10));
			taniEventHandler = new AutoCompleteComboBoxListener<SimplifiedIcd10>(tani);
			tani.addEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.getEditor().setText("");
		}

	}

	/**
	 * Shows the drug-note row and hides the button that opened it. Because the row's managed
	 * property is bound to visible in initializeLists, the row takes no layout space while hidden.
	 */
	@FXML
	void ilacAciklamaEkleAction(ActionEvent event) {
		ilacAciklamaHbox.setVisible(true);
		ilacAciklamaEkle.setVisible(false);

	}

	/**
	 * All checks happen in receteAciklamaEkle. This handler only forwards the click.
	 */
	@FXML
	void baskaReceteAciklamaEkleAction(ActionEvent event) {
		receteAciklamaEkle();
	}

	/**
	 * Mirror of allIcd10Action with the branches swapped. Whichever radio in the diagnosisScope
	 * group fires, the radio that ends up selected decides which ICD-10 list is loaded.
	 */
	@FXML
	void frequentIcd10Action(ActionEvent event) {
		if (frequentIcd10Radio.isSelected()) {
			tani.removeEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.setItems(FXCollections.observableArrayList(frequentIcd10));
			taniEventHandler = new AutoCompleteComboBoxListener<SimplifiedIcd10>(tani);
			tani.addEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.getEditor().setText("");
		} else {
			tani.removeEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.setItems(FXCollections.observableArrayList(allIcd10));
			taniEventHandler = new AutoCompleteComboBoxListener<SimplifiedIcd10>(tani);
			tani.addEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);
			tani.getEditor().setText("");
		}
	}

	/**
	 * The prescription is only built after validateForm passes, so createPrescription can read the
	 * selected indexes of the required combos. Exceptions from createPrescription are thrown
	 * outside the try and leave this method. Only exceptions from the send are caught here.
	 */
	void savePrescriptionAction(ActionEvent event)
			throws ServerSideException, AuthorizationException, NetworkException, MedulaException {
		if (validateForm()) {
			EreceteBilgisi prescription = createPrescription();
			EreceteBilgisiWrapper wrapper = new EreceteBilgisiWrapper();
			wrapper.setLastSentToMedula(new Date());
			// generateId on Jackson's UUIDGenerator produces a new UUID per call, so the wrapper
			// id and the request identifier below are separate values.
			wrapper.setPrescriptionId(new ObjectIdGenerators.UUIDGenerator().generateId(prescription).toString());
			wrapper.setEreceteBilgisi(prescription);

			try {

				// The boolean tells the performer whether the current Gipsy connection is a test
				// connection. createPrescription reads the same flag to choose the identity
				// numbers.
				PrescriptionSignPerSignResponse perSignResponse = sendPerformer
						.performActionAndPreparePerSignResponse(prescription, GipsyIntegrationService
								.getInstance().isCurrentConnectionTest());

				PerSignTransaction transaction = new PerSignTransaction();
				PrescriptionWebSocketRequest sendRequest = new PrescriptionWebSocketRequest();
				sendRequest.setDate(new Date());
				sendRequest.setErecete(prescription);
				sendRequest.setRequestIdentifier(
						new ObjectIdGenerators.UUIDGenerator().generateId(prescription).toString());
				transaction.setRequest(sendRequest);
				transaction.setResponse(perSignResponse);

				// The three transport-side origins (USB, CLIENTCOMM, MEDULACOMM) all end as
				// COULDNOTSEND. Only a failure whose origin is MEDULA becomes SENT_ERROR.
				if (perSignResponse.isFailed()
						&& perSignResponse.getOrigin().equals(MessageFailureOrigin.USB)) {
					wrapper.setState(MedulaState.COULDNOTSEND);
				} else if (perSignResponse.isFailed()
						&& perSignResponse.getOrigin().equals(MessageFailureOrigin.CLIENTCOMM)) {
					wrapper.setState(MedulaState.COULDNOTSEND);
				} else if (perSignResponse.isFailed()
						&& perSignResponse.getOrigin().equals(MessageFailureOrigin.MEDULACOMM)) {
					wrapper.setState(MedulaState.COULDNOTSEND);
				} else if (perSignResponse.isFailed()
						&& perSignResponse.getOrigin().equals(MessageFailureOrigin.MEDULA)) {
					wrapper.setState(MedulaState.SENT_ERROR);

				} else {
					// The e-prescription number is read from the sign response and also shown in
					// the dialog heading.
					wrapper.setMedulaPrescriptionId(perSignResponse.getSignResponse().getEreceteDVO().getEreceteNo());
					wrapper.setState(MedulaState.SENT_SUCCESSFUL);
					PersistenceService.getInstance().savePrescription(wrapper);
					showCalltoActionDialog(prescription, perSignResponse.getSignResponse().getEreceteDVO().getEreceteNo());
				}

				// Every failed response, whatever its origin, shows the performer's error message
				// to the user.
				if (perSignResponse.isFailed()) {
					showAlert(perSignResponse.getErrorMessage());
				}

			} catch (Exception e) {
				wrapper.setState(MedulaState.COULDNOTSEND);
				showAlert("Reçete gönderiminde hata alınmıştır. " + e.getMessage());
			}

		} else {
			showAlert(
					"Girdiğiniz bilgiler içerisinde eksik / hatalı veri girişi vardır. Hatalı alanlar kırmızı ile işaretlenmiş olup, formu tekrar kontrol etmeniz ve hatalı alanları düzeltmeniz gerekmektedir.");
		}
	}

	/**
	 * Hides the add button after adding. taniEkle clears the selection, which sets the index to
	 * -1, and the selection listener in initializeLists keeps the button hidden until a new
	 * diagnosis is picked.
	 */
	@FXML
	void taniEkleAction(ActionEvent event) {
		taniEkle();
		taniEkle.setVisible(false);
	}

	/**
	 * Appends a diagnosis entry to tanilar and a matching row to tanilarListVBox. No duplicate
	 * check is made, so the same code can be added twice. createFromPrescription calls this
	 * directly with stored values and never touches the combo.
	 */
	protected void taniEkle(String code, String name) {
		EreceteTaniBilgisi taniBilgisi = new EreceteTaniBilgisi();
		taniBilgisi.setTaniAdi(name);
		taniBilgisi.setTaniKodu(code);
		tanilar.add(taniBilgisi);
		HBox taniBox = new HBox();
		taniBox.setSpacing(10.0);
		JFXButton button = new JFXButton();
		button.setStyle("-fx-background-color: #2196f3;-fx-text-fill:WHITE");
		button.getStyleClass().add("prescription-button");
		button.setText("Çıkar");
		taniBox.getChildren().add(button);
		Text taniText = new Text(taniBilgisi.getTaniAdi() + " (" + taniBilgisi.getTaniKodu() + ")");
		taniText.setStyle("-fx-font-size: 10pt");
		taniBox.getChildren().add(taniText);
		tanilarListVBox.getChildren().add(taniBox);
		tanilarListVBox.setVisible(true);
		// The handler captures this entry and this row. Clicking removes both together, hides the
		// list box when it becomes empty, and moves focus to the container because the focused
		// button is being removed.
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				tanilar.remove(taniBilgisi);
				tanilarListVBox.getChildren().remove(taniBox);
				if (tanilar.size() == 0) {
					tanilarListVBox.setVisible(false);
				}
				stackPaneContainer.requestFocus();

			}
		});
		// The combo is reset for the next entry. This also fires the selection listener, which
		// hides taniEkle.
		tani.getSelectionModel().clearSelection();
		tani.getEditor().clear();
	}

	/**
	 * A selected index of -1 means no list item is chosen, for example when typed text matches
	 * nothing. In that case the user is alerted and the combo is reset. Otherwise the item is
	 * looked up by index in the combo's current items and added.
	 */
	protected void taniEkle() {
		int selectedIndex = tani.getSelectionModel().getSelectedIndex();
		if (selectedIndex == -1) {
			showAlert("Tanı seçimi yapılmamıştır, lütfen seçim yapınız.");
			tani.getSelectionModel().clearSelection();
			tani.getEditor().clear();
		} else {
			SimplifiedIcd10 selectedDiagnosis = tani.getItems().get(selectedIndex);
			taniEkle(selectedDiagnosis.getCode(), selectedDiagnosis.getName());
		}

	}

	/**
	 * Only a half-filled pair is rejected: a note text without a type, or a type without text,
	 * each gets its own alert. Otherwise the note takes the text and the type code parsed as an
	 * Integer, both fields are cleared, and a removable row is added.
	 */
	protected void receteAciklamaEkle() {
		int selectedIndex = receteAciklamaTuru.getSelectionModel().getSelectedIndex();
		if (selectedIndex == -1 && !StringUtils.isEmpty(receteAciklama.getText())) {
			showAlert("Reçete Açıklama Türü seçimi yapılmamıştır, lütfen seçim yapınız.");
		} else if (selectedIndex != -1 && StringUtils.isEmpty(receteAciklama.getText())) {
			showAlert("Reçete açıklaması girilmemiştir, lütfen giriş yapınız.");
		} else {
			EreceteAciklamaBilgisi aciklama = new EreceteAciklamaBilgisi();
			aciklama.setAciklama(receteAciklama.getText());
			aciklama.setAciklamaTuru(
					Integer.valueOf(receteAciklamaTuru.getSelectionModel().getSelectedItem().getCode()));
			receteAciklamalari.add(aciklama);
			receteAciklama.clear();
			receteAciklamaTuru.getSelectionModel().clearSelection();
			// The button stays hidden until the listeners from registerAciklamaValidators see a
			// valid text and type pair again.
			baskaReceteAciklamaEkle.setVisible(false);
			HBox aciklamaBox = new HBox();
			aciklamaBox.setSpacing(10.0);
			JFXButton button = new JFXButton();
			button.setStyle("-fx-background-color: #2196f3;-fx-text-fill:WHITE");
			button.getStyleClass().add("prescription-button");
			button.setText("Çıkar");
			aciklamaBox.getChildren().add(button);
			Text aciklamaText = new Text(aciklama.getAciklama());
			aciklamaText.setStyle("-fx-font-size: 10pt");
			aciklamaBox.getChildren().add(aciklamaText);
			receteAciklamalariListVBox.getChildren().add(aciklamaBox);
			receteAciklamalariListVBox.setVisible(true);
			button.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					receteAciklamalari.remove(aciklama);
					receteAciklamalariListVBox.getChildren().remove(aciklamaBox);
					if (receteAciklamalari.size() == 0) {
						receteAciklamalariListVBox.setVisible(false);
					}
					stackPaneContainer.requestFocus();

				}
			});
		}
	}

	/**
	 * The working lists the rows mirror. createPrescription copies them into the prescription, and
	 * initializeLists replaces them with fresh empty lists.
	 */
	protected List<EreceteIlacBilgisi> ilaclar = new ArrayList<>();
	protected List<EreceteTaniBilgisi> tanilar = new ArrayList<>();
	protected List<EreceteAciklamaBilgisi> receteAciklamalari = new ArrayList<>();
	private SimplifiedUserInfo userInfo;
	/**
	 * Target for alerts and for the navigation buttons in the success dialog. It is set in
	 * setParent.
	 */
	private LoginController parent;
	private List<SimplifiedIcd10> frequentIcd10;
	private List<SimplifiedIcd10> allIcd10;
	/**
	 * Kept in a field so the radio actions can detach it before they swap the ICD-10 list.
	 */
	private AutoCompleteComboBoxListener<SimplifiedIcd10> taniEventHandler;

	/**
	 * Appends a drug entry with the given usage values and a row labelled name, then kez as doz1,
	 * an "x", then doz2. For example, doz1 3 and doz2 1.0 gives "Name - 3x1.0". doz2 is a Double,
	 * so it always prints with a decimal part.
	 */
	protected void ilacEkle(Long barkod, String ilacAdi, Integer kutuAdet, Integer kullanimSekli,
			Integer periyodBirimi, Integer kullanimDoz1, Double kullanimDoz2, Integer periyod) {
		EreceteIlacBilgisi ilacBilgisi = new EreceteIlacBilgisi();
		ilacBilgisi.setAdet(kutuAdet);
		ilacBilgisi.setBarkod(barkod);
		ilacBilgisi.setIlacAdi(ilacAdi);
		ilacBilgisi.setKullanimSekli(kullanimSekli);
		ilacBilgisi.setKullanimPeriyotBirimi(periyodBirimi);
		ilacBilgisi.setKullanimDoz1(kullanimDoz1);
		ilacBilgisi.setKullanimDoz2(kullanimDoz2);
		ilacBilgisi.setKullanimPeriyot(periyod);
		// A note is attached only when the note text field is non-empty. Its type is read from
		// ilacAciklamaTuru's current selection, so the text and the type must be filled together,
		// which isIlacValid enforces on the interactive path.
		if (!StringUtils.isEmpty(ilacAciklama.getText())) {
			ilacBilgisi.getEreceteIlacAciklamaBilgisi().add(new EreceteIlacAciklamaBilgisi());
			ilacBilgisi.getEreceteIlacAciklamaBilgisi().get(0).setAciklama(ilacAciklama.getText());
			ilacBilgisi.getEreceteIlacAciklamaBilgisi().get(0).setAciklamaTuru(
					Integer.valueOf(ilacAciklamaTuru.getSelectionModel().getSelectedItem().getCode()));
		}
		ilaclar.add(ilacBilgisi);
		HBox ilacBox = new HBox();
		ilacBox.setSpacing(10.0);
		JFXButton button = new JFXButton();
		button.setStyle("-fx-background-color: #2196f3;-fx-text-fill:WHITE");
		button.getStyleClass().add("prescription-button");
		button.setText("Çıkar");
		ilacBox.getChildren().add(button);
		Text ilacText = new Text(ilacAdi + " - " + kullanimDoz1 + "x" + kullanimDoz2);
		ilacBox.getChildren().add(ilacText);
		ilacText.setStyle("-fx-font-size: 10pt");
		ilacListVBox.getChildren().add(ilacBox);
		ilacListVBox.setVisible(true);
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				ilaclar.remove(ilacBilgisi);
				ilacListVBox.getChildren().remove(ilacBox);
				if (ilaclar.size() == 0) {
					ilacListVBox.setVisible(false);
				}
				stackPaneContainer.requestFocus();

			}
		});
		// After adding, the drug combo, the note row and both note fields are reset, so the next
		// drug starts with no note.
		ilac.getSelectionModel().clearSelection();
		ilac.getEditor().clear();
		ilacAciklamaHbox.setVisible(false);
		ilacAciklama.clear();
		ilacAciklamaTuru.getSelectionModel().clearSelection();
	}

	/**
	 * Maps the form fields to ilacEkle's parameters by position: kutu to box count,
	 * uygulamaYontemi code to kullanimSekli, periyod code to period unit, kez to doz1, adet to
	 * doz2, and birimdeBir to period. For example, kutu "1", kez "3", adet "1", birimdeBir "1" and
	 * a period code "3" give ilacEkle(barcode, name, 1, method, 3, 3, 1.0, 1).
	 */
	protected void ilacEkle() {
		int selectedIndex = ilac.getSelectionModel().getSelectedIndex();

		if (selectedIndex != -1) {
			SimplifiedDrug selectedDrug = ilac.getItems().get(selectedIndex);
			if (isIlacValid()) {
				// Any value that does not parse here (barcode, kutu, kez, adet, birimdeBir or a
				// combo code) throws NumberFormatException out of this method.
				ilacEkle(Long.valueOf(selectedDrug.getBarcode()), selectedDrug.getName(),
						Integer.valueOf(kutu.getText()),
						Integer.valueOf(uygulamaYontemi.getItems()
								.get(uygulamaYontemi.getSelectionModel().getSelectedIndex()).getCode()),
						Integer.valueOf(periyod.getItems()
								.get(periyod.getSelectionModel().getSelectedIndex()).getCode()),
						Integer.valueOf(kez.getText()), Double.valueOf(adet.getText()),
						Integer.valueOf(birimdeBir.getText()));
			} else {
				showAlert("İlaç kullanım değerleri içerisine hatalı değer girilmiştir. Lütfen kontrol ediniz.");

			}
		} else {
			showAlert("İlaç seçimi yapılmamıştır, lütfen seçim yapınız.");
			ilac.getSelectionModel().clearSelection();
			ilac.getEditor().clear();
		}
	}

	/**
	 * The optional drug note is accepted when its text and its type are both filled or both empty.
	 * Only a half-filled pair is restyled as invalid and fails. The four usage fields are each
	 * checked into their own variable, so every one of them is restyled even after an earlier one
	 * fails.
	 */
	protected boolean isIlacValid() {

		boolean aciklamaTextValid = isValid(ilacAciklama);
		boolean aciklamaTuruValid = isValid(ilacAciklamaTuru);

		boolean aciklamaValid = false;

		if (aciklamaTextValid && aciklamaTuruValid) {
			aciklamaValid = true;
			styleControlForValidation(ilacAciklama, true);
			styleControlForValidation(ilacAciklamaTuru, true);
		} else if (!aciklamaTextValid && !aciklamaTuruValid) {
			aciklamaValid = true;

		} else {
			aciklamaValid = false;
			checkValidAndStyle(ilacAciklama);
			checkValidAndStyle(ilacAciklamaTuru);

		}

		// Whether a field must parse as an int depends on whether it carries the numeric-input
		// style class. Otherwise isValid only requires non-empty text.
		boolean kutuValidation = checkValidAndStyle(kutu);
		boolean kezValidation = checkValidAndStyle(kez);
		boolean adetValidation = checkValidAndStyle(adet);
		boolean birimValidation = checkValidAndStyle(birimdeBir);

		return kutuValidation && kezValidation && adetValidation && birimValidation && aciklamaValid;
	}

	protected boolean isIlacAciklamaValid() {
		// The && short-circuits, so the type combo is checked and restyled only when the text
		// passes.
		return checkValidAndStyle(ilacAciklama) && checkValidAndStyle(ilacAciklamaTuru);
	}

	protected boolean isReceteAciklamaValid() {
		return checkValidAndStyle(receteAciklama) && checkValidAndStyle(receteAciklamaTuru);
	}

	/**
	 * Refills the form from an existing prescription. It relies on initializeLists having loaded
	 * the combo items and reset the lists, because selectItemFromValue can only select items
	 * already present and the add methods append to the working lists. Kurum is filled only when
	 * the source has exactly one note, taken as that note's text.
	 */
	public void createFromPrescription(EreceteBilgisi ereceteBilgisi) {
		calisanAd.setText(ereceteBilgisi.getKisiBilgisi().getAdi());
		calisanSoyad.setText(ereceteBilgisi.getKisiBilgisi().getSoyadi());
		tckimlik.setText(String.valueOf(ereceteBilgisi.getKisiBilgisi().getTcKimlikNo()));
		if (ereceteBilgisi.getEreceteAciklamaBilgisi() != null
				&& ereceteBilgisi.getEreceteAciklamaBilgisi().size() == 1) {
			kurum.setText(ereceteBilgisi.getEreceteAciklamaBilgisi().get(0).getAciklama());

		}
		// The stored date string must match the dd.MM.yyyy pattern, or LocalDate.parse throws
		// DateTimeParseException.
		date.setValue(LocalDate.parse(ereceteBilgisi.getReceteTarihi(), getDateFormatter()));
		protokolNo.setText(ereceteBilgisi.getProtokolNo());

		selectItemFromValue(receteTuru, String.valueOf(ereceteBilgisi.getReceteTuru()));
		selectItemFromValue(receteAltTuru, String.valueOf(ereceteBilgisi.getReceteAltTuru()));
		selectItemFromValue(provizyonTipi, String.valueOf(ereceteBilgisi.getProvizyonTipi()));

		// Diagnoses and drugs go through the same add methods as manual entry, so each gets a
		// working remove row. The drug note attached comes from the current ilacAciklama field,
		// not from the source drug.
		for (EreceteTaniBilgisi taniBilgisi : ereceteBilgisi.getEreceteTaniBilgisi()) {
			taniEkle(taniBilgisi.getTaniKodu(), taniBilgisi.getTaniAdi());
		}
		for (EreceteIlacBilgisi ilacBilgisi : ereceteBilgisi.getEreceteIlacBilgisi()) {

			ilacEkle(ilacBilgisi.getBarkod(), ilacBilgisi.getIlacAdi(),
					ilacBilgisi.getAdet(), ilacBilgisi.getKullanimSekli(),
					ilacBilgisi.getKullanimPeriyotBirimi(),
					ilacBilgisi.getKullanimDoz1(),
					ilacBilgisi.getKullanimDoz2(),
					ilacBilgisi.getKullanimPeriyot());
		}
		// recover the province code from the facility code "11" + province + "9903"
		int tesisKodu = ereceteBilgisi.getTesisKodu();
		// Worked example: 11069903 becomes "069903" after removing "11", then "06" after removing
		// "9903", then "6" once the leading zero is dropped. That matches the unpadded province
		// codes in the combo.
		String ilKoduString = String.valueOf(tesisKodu);
		ilKoduString = ilKoduString.replaceFirst("11", "");
		ilKoduString = ilKoduString.replaceFirst("9903", "");
		// Only one leading zero is stripped, and only when present, so a two-digit province such
		// as "10" is left unchanged.
		if (ilKoduString.startsWith("0")) {
			ilKoduString = ilKoduString.replaceFirst("0", "");
		}
		selectItemFromValue(ilKodu, ilKoduString);
	}

	/**
	 * Items are matched by their runtime type, because the generic type is erased: list items,
	 * provinces and ICD-10 entries by code, drugs by barcode. The first match is selected. If
	 * nothing matches, the current selection is left as it was.
	 */
	protected <K> void selectItemFromValue(JFXComboBox<K> comboBox, String value) {
		for (K item : comboBox.getItems()) {

			if (item instanceof SimplifiedMedulaListItem) {
				if (((SimplifiedMedulaListItem) item).getCode().equals(value)) {
					comboBox.getSelectionModel().select(item);
					return;
				}
			} else if (item instanceof SimplifiedDrug) {
				if (((SimplifiedDrug) item).getBarcode().equals(value)) {
					comboBox.getSelectionModel().select(item);
					return;
				}
			} else if (item instanceof SimplifiedIcd10) {
				if (((SimplifiedIcd10) item).getCode().equals(value)) {
					comboBox.getSelectionModel().select(item);
					return;
				}
			} else if (item instanceof SimplifiedProvince) {
				if (((SimplifiedProvince) item).getCode().equals(value)) {
					comboBox.getSelectionModel().select(item);
					return;
				}
			}

		}
	}

	/**
	 * The buttons are hidden even when ilacEkle rejected the input. They reappear through the
	 * selection and field listeners once something changes.
	 */
	@FXML
	void ilacEkleAction(ActionEvent event) {
		ilacEkle();
		ilacEkle.setVisible(false);
		ilacAciklamaEkle.setVisible(false);
	}

	/**
	 * Assumes validateForm has passed: the required combos are read by selected index, and an
	 * index of -1 would throw from get. The tckimlik and date fields are also read without further
	 * checks.
	 */
	protected EreceteBilgisi createPrescription()
			throws NumberFormatException, ServerSideException, AuthorizationException, NetworkException {
		EreceteBilgisi ereceteBilgisi = new EreceteBilgisi();
		ereceteBilgisi.setKisiBilgisi(new KisiBilgisi());
		ereceteBilgisi.getKisiBilgisi().setSoyadi(calisanSoyad.getText());
		ereceteBilgisi.getKisiBilgisi().setAdi(calisanAd.getText());
		// Pending input is flushed first, so a drug, diagnosis or note still sitting in its fields
		// is added as if its add button had been pressed. A pending drug that fails isIlacValid
		// only raises an alert, and building continues without it.
		if (ilac.getSelectionModel().getSelectedItem() != null) {
			ilacEkle();
		}
		if (tani.getSelectionModel().getSelectedItem() != null) {
			taniEkle();
		}

		if (receteAciklamaTuru.getSelectionModel().getSelectedItem() != null && isReceteAciklamaValid()) {
			receteAciklamaEkle();
		}

		// The working lists are copied after the flush, so the pending entries above are included.
		ereceteBilgisi.getEreceteIlacBilgisi().addAll(ilaclar);
		ereceteBilgisi.getEreceteTaniBilgisi().addAll(tanilar);
		ereceteBilgisi.getEreceteAciklamaBilgisi().addAll(receteAciklamalari);
		// The kurum text becomes an extra note of type 99 with a fixed label prefix. The prefix is
		// not added twice, which matters when createFromPrescription has copied an already
		// prefixed note back into the field. The raw field text is saved as the next default.
		if (!StringUtils.isEmpty(kurum.getText())) {
			EreceteAciklamaBilgisi aciklamaBilgisi = new EreceteAciklamaBilgisi();
			String kurumText = kurum.getText();
			if (!kurumText.startsWith("Çalıştığı kurum:")) {
				kurumText = "Çalıştığı kurum: " + kurumText;
			}
			aciklamaBilgisi.setAciklama(kurumText);
			aciklamaBilgisi.setAciklamaTuru(99);
			ereceteBilgisi.getEreceteAciklamaBilgisi().add(aciklamaBilgisi);
			SettingsService.getInstance().saveSetting("companyName", kurum.getText());
		}
		ereceteBilgisi.setProtokolNo(protokolNo.getText());
		ereceteBilgisi.setReceteTuru(Integer.valueOf(receteTuru.getItems()
				.get(receteTuru.getSelectionModel().getSelectedIndex()).getCode()));
		ereceteBilgisi.setReceteAltTuru(Integer.valueOf(receteAltTuru.getItems()
				.get(receteAltTuru.getSelectionModel().getSelectedIndex()).getCode()));
		ereceteBilgisi.setProvizyonTipi(Integer.valueOf(provizyonTipi.getItems()
				.get(provizyonTipi.getSelectionModel().getSelectedIndex()).getCode()));
		// Province codes are padded to two digits before the facility code is built. For example,
		// "6" becomes "06", which gives "11069903" and the Integer 11069903. The padded form is
		// also what gets saved as the provinceId setting.
		String provinceId = ilKodu.getItems().get(ilKodu.getSelectionModel().getSelectedIndex()).getCode();
		ereceteBilgisi.setReceteTarihi(date.getValue().format(getDateFormatter()));
		if (provinceId.length() == 1) {
			provinceId = "0" + provinceId;
		}
		String code = "11" + provinceId + "9903";
		SettingsService.getInstance().saveSetting("provinceId", provinceId);
		ereceteBilgisi.setDoktorAdi(userInfo.getName());
		ereceteBilgisi.setDoktorSoyadi(userInfo.getSurname());
		// On a test connection, one fixed identity number replaces the patient's number, the
		// person record's number and the doctor's number, and the tckimlik field is ignored.
		if (GipsyIntegrationService.getInstance().isCurrentConnectionTest()) {
			ereceteBilgisi.setDoktorTcKimlikNo(99999999990L);
			ereceteBilgisi.getKisiBilgisi().setTcKimlikNo(99999999990L);
			ereceteBilgisi.setTcKimlikNo(99999999990L);
		} else {
			ereceteBilgisi.setTcKimlikNo(Long.valueOf(tckimlik.getText()));
			ereceteBilgisi.getKisiBilgisi().setTcKimlikNo(Long.valueOf(tckimlik.getText()));
			ereceteBilgisi.setDoktorTcKimlikNo(Long.valueOf(userInfo.getUniqueId()));
		}
		ereceteBilgisi.setTesisKodu(Integer.valueOf(code));
		// The branch code falls back to 9999 when the user info has no value or the value is not
		// an integer. A parse failure is only logged.
		int doktorBransKodu = 9999;
		try {
			String medulaBransKodu = userInfo.getMedulaBransKodu();

			if (!StringUtils.isEmpty(medulaBransKodu)) {
				doktorBransKodu = Integer.parseInt(medulaBransKodu);
			}
		} catch (Exception ex) {
			LoggerFactory.getLogger(ManualPrescriptionController.class)
					.error("Branş kodu bulunamadı" + ex.getMessage());
		}
		ereceteBilgisi.setDoktorBransKodu(doktorBransKodu);
		return ereceteBilgisi;
	}

	/**
	 * A new formatter is built on each call. The pattern gives a two-digit day and month and a
	 * four-digit year, separated by dots, and it is used for the picker display, the stored date
	 * and parsing.
	 */
	private DateTimeFormatter getDateFormatter() {
		return DateTimeFormatter.ofPattern("dd.MM.yyyy");
	}

	@FXML
	void initialize() {
		assert manualPRescriptionView != null : "fx:id=\"manualPRescriptionView\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert protokolNo != null : "fx:id=\"protokolNo\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert ilKodu != null : "fx:id=\"ilKodu\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert tckimlik != null : "fx:id=\"tckimlik\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert kurum != null : "fx:id=\"kurum\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert calisanAd != null : "fx:id=\"calisanAd\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert calisanSoyad != null : "fx:id=\"calisanSoyad\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert receteTuru != null : "fx:id=\"receteTuru\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert receteAltTuru != null : "fx:id=\"receteAltTuru\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert provizyonTipi != null : "fx:id=\"provizyonTipi\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert tani != null : "fx:id=\"tani\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert taniEkle != null : "fx:id=\"taniEkle\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert ilac != null : "fx:id=\"ilac\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert kutu != null : "fx:id=\"kutu\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert birimdeBir != null : "fx:id=\"birimdeBir\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert kez != null : "fx:id=\"kez\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert adet != null : "fx:id=\"adet\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert birim != null : "fx:id=\"birim\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert uygulamaYontemi != null : "fx:id=\"uygulamaYontemi\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert ilacEkle != null : "fx:id=\"ilacEkle\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert frequentIcd10Radio != null : "fx:id=\"frequentIcd10Radio\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert diagnosisScope != null : "fx:id=\"diagnosisScope\" was not injected: check your FXML file 'yenirecete.fxml'.";
		assert allIcd10Radio != null : "fx:id=\"allIcd10Radio\" was not injected: check your FXML file 'yenirecete.fxml'.";

	}

	/**
	 * Each call adds new listeners, which is why initializeLists calls it only inside its one-time
	 * block. The usage fields toggle both the add button and the note button. The note text and
	 * note type toggle only the add button. Neither listener checks that a drug is selected, so
	 * visibility follows whichever listener fired last.
	 */
	protected void registerIlacValidators() {

		ChangeListener<String> aciklamaValidatorListener = new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (isIlacValid()) {
					ilacEkle.setVisible(true);
				} else {
					ilacEkle.setVisible(false);
				}
			}
		};

		ChangeListener<String> ilacValidatorListener = new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (isIlacValid()) {
					ilacEkle.setVisible(true);
					ilacAciklamaEkle.setVisible(true);
				} else {
					ilacEkle.setVisible(false);
					ilacAciklamaEkle.setVisible(false);
				}
			}
		};

		kutu.textProperty().addListener(ilacValidatorListener);
		kez.textProperty().addListener(ilacValidatorListener);
		adet.textProperty().addListener(ilacValidatorListener);
		ilacAciklama.textProperty().addListener(aciklamaValidatorListener);

		ilacAciklamaTuru.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (isIlacValid()) {
					ilacEkle.setVisible(true);
				} else {
					ilacEkle.setVisible(false);
				}

			}
		});
		birimdeBir.textProperty().addListener(ilacValidatorListener);
	}

	/**
	 * Shows the extra-note button only while both the note text and the note type are valid. Each
	 * check also restyles the fields, on every keystroke or selection change.
	 */
	protected void registerAciklamaValidators() {

		ChangeListener<String> aciklamaValidatorListener = new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (isReceteAciklamaValid()) {
					baskaReceteAciklamaEkle.setVisible(true);
				} else {
					baskaReceteAciklamaEkle.setVisible(false);
				}

			}
		};

		receteAciklama.textProperty().addListener(aciklamaValidatorListener);
		receteAciklamaTuru.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (isReceteAciklamaValid()) {
					baskaReceteAciklamaEkle.setVisible(true);
				} else {
					baskaReceteAciklamaEkle.setVisible(false);
				}

			}
		});
	}

	/**
	 * Every call resets the working lists, their rows and the main fields, reloads the last saved
	 * kurum, and asks the integration service for a new protocol number. The reference data, the
	 * default selections, the saved province, today's date and userInfo are applied only on the
	 * first call.
	 */
	public void initializeLists() throws ServerSideException, AuthorizationException, NetworkException {
		ilacListVBox.setVisible(false);
		tanilarListVBox.setVisible(false);
		ilaclar = new ArrayList<>();
		tanilar = new ArrayList<>();
		receteAciklamalari = new ArrayList<>();
		receteAciklamalariListVBox.getChildren().clear();
		receteAciklamalariListVBox.setVisible(false);
		ilKodu.getSelectionModel().clearSelection();
		tani.getSelectionModel().clearSelection();
		ilac.getSelectionModel().clearSelection();
		protokolNo.setText("");
		tckimlik.setText("");
		calisanAd.setText("");
		calisanSoyad.setText("");
		ilacListVBox.getChildren().clear();
		tanilarListVBox.getChildren().clear();
		String provinceId = SettingsService.getInstance().getSetting("provinceId");
		String kurumAdi = SettingsService.getInstance().getSetting("companyName");
		if (!StringUtils.isEmpty(kurumAdi)) {
			kurum.setText(kurumAdi);
		}
		protokolNo.setText(GipsyIntegrationService.getInstance().getNextPrescriptionIdentifier());

		// Everything inside this block runs once. On a reopened form, the combos keep their items
		// and listeners and userInfo keeps its first value.
		if (!isInitialized) {

			List<SimplifiedDrug> drugs = ReferenceDataService.getInstance().getDrugList();
			frequentIcd10 = ReferenceDataService.getInstance().getFrequentICD10List();
			allIcd10 = ReferenceDataService.getInstance().getAllICD10List();
			List<SimplifiedProvince> provinces = ReferenceDataService.getInstance().getProvincesList();

			Map<String, List<SimplifiedMedulaListItem>> medulaLists = ReferenceDataService.getInstance()
					.getMedulaLists();
			// The combos are filled from the Medula list map by fixed keys. The same list under
			// "9.h" feeds both the drug-note and the prescription-note type combos.
			List<SimplifiedMedulaListItem> receteTuruList = medulaLists.get("9.a");
			List<SimplifiedMedulaListItem> receteAltTuruList = medulaLists.get("9.b");
			List<SimplifiedMedulaListItem> aciklamaTuruList = medulaLists.get("9.h");
			List<SimplifiedMedulaListItem> provizyonTipiList = medulaLists.get("9.e");
			List<SimplifiedMedulaListItem> ilacBirimiList = medulaLists.get("9.c");
			List<SimplifiedMedulaListItem> uygulamaYontemiList = medulaLists.get("9.f");
			List<SimplifiedMedulaListItem> periyodList = medulaLists.get("period");

			ilKodu.setItems(FXCollections.observableArrayList(provinces));
			ilKodu.setEditable(true);
			ilKodu.addEventHandler(KeyEvent.KEY_PRESSED, new AutoCompleteComboBoxListener<>(ilKodu));
			receteTuru.setItems(FXCollections.observableArrayList(receteTuruList));
			receteAltTuru.setItems(FXCollections.observableArrayList(receteAltTuruList));
			provizyonTipi.setItems(FXCollections.observableArrayList(provizyonTipiList));
			ilacAciklamaTuru.setItems(FXCollections.observableArrayList(aciklamaTuruList));
			receteAciklamaTuru.setItems(FXCollections.observableArrayList(aciklamaTuruList));
			birim.setItems(FXCollections.observableArrayList(ilacBirimiList));
			uygulamaYontemi.setItems(FXCollections.observableArrayList(uygulamaYontemiList));
			periyod.setItems(FXCollections.observableArrayList(periyodList));
			// Default selections are looked up by code. getItemFromId returns null when a code is
			// missing from its list.
			receteTuru.getSelectionModel().select(getItemFromId("1", receteTuruList));
			receteAltTuru.getSelectionModel().select(getItemFromId("1", receteAltTuruList));
			provizyonTipi.getSelectionModel().select(getItemFromId("1", provizyonTipiList));
			periyod.getSelectionModel().select(getItemFromId("3", periyodList));
			birim.getSelectionModel().select(getItemFromId("1", ilacBirimiList));
			uygulamaYontemi.getSelectionModel().select(getItemFromId("1", uygulamaYontemiList));
			userInfo = GipsyIntegrationService.getInstance().getUserInfo();
			ilac.setEditable(true);
			ilac.setItems(FXCollections.observableArrayList(drugs));
			ilac.addEventHandler(KeyEvent.KEY_PRESSED, new AutoCompleteComboBoxListener<>(ilac));
			ilacAciklamaHbox.setVisible(false);
			// Binding managed to visible makes hidden rows and list boxes give up their layout
			// space, instead of leaving gaps.
			ilacAciklamaHbox.managedProperty().bind(ilacAciklamaHbox.visibleProperty());
			ilacListVBox.managedProperty().bind(ilacListVBox.visibleProperty());
			receteAciklamalariListVBox.managedProperty().bind(receteAciklamalariListVBox.visibleProperty());

			tanilarListVBox.managedProperty().bind(tanilarListVBox.visibleProperty());
			tani.setEditable(true);
			taniEkle.setVisible(false);
			ilacEkle.setVisible(false);
			ilacAciklamaEkle.setVisible(false);
			baskaReceteAciklamaEkle.setVisible(false);
			receteAciklamalariListVBox.setVisible(false);
			tani.setItems(FXCollections.observableArrayList(frequentIcd10));
			// The ICD-10 key handler is kept in taniEventHandler so the radio actions can swap it.
			// The drug and province handlers are not kept, because they are never replaced.
			taniEventHandler = new AutoCompleteComboBoxListener<>(tani);

			registerIlacValidators();
			registerAciklamaValidators();

			// The diagnosis add button is visible exactly while a combo item is selected, so
			// clearing the selection after an add hides it.
			tani.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue,
						Number newValue) {
					if (newValue.intValue() == -1) {
						taniEkle.setVisible(false);
					} else {
						taniEkle.setVisible(true);
					}

				}
			});

			// Selecting a drug shows the add and note buttons. Clearing the selection, as ilacEkle
			// does after adding, hides both.
			ilac.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue,
						Number newValue) {
					if (newValue.intValue() == -1) {
						ilacEkle.setVisible(false);
						ilacAciklamaEkle.setVisible(false);
					} else {
						ilacEkle.setVisible(true);
						ilacAciklamaEkle.setVisible(true);
					}

				}
			});

			tani.addEventHandler(KeyEvent.KEY_PRESSED, taniEventHandler);

			isInitialized = true;

			// Empty picker text converts to a null date, which validateForm reports as invalid.
			// Text that is present but malformed makes LocalDate.parse throw.
			date.setConverter(new StringConverter<LocalDate>() {

				@Override
				public String toString(LocalDate localDate) {
					if (localDate == null) {
						return "";
					}
					return getDateFormatter().format(localDate);
				}

				@Override
				public LocalDate fromString(String dateString) {
					if (dateString == null || dateString.trim().isEmpty()) {
						return null;
					}
					return LocalDate.parse(dateString, getDateFormatter());
				}
			});

			// The saved province is stored padded, for example "06", and stripped back to "6" here
			// to match the combo's codes.
			if (provinceId != null) {
				if (provinceId.startsWith("0")) {
					provinceId = provinceId.replaceFirst("0", "");
				}
				selectItemFromValue(ilKodu, provinceId);
			}

			date.setValue(LocalDate.now());

		}

	}

	/**
	 * Each check is stored separately, so every field is styled in one pass instead of stopping at
	 * the first failure. Drugs and diagnoses pass when their list already has entries or the combo
	 * holds a pending selection that createPrescription will flush. Notes and kurum are not
	 * required.
	 */
	protected boolean validateForm() {

		boolean protokolValid = checkValidAndStyle(protokolNo);
		boolean receteTuruValid = checkValidAndStyle(receteTuru);
		boolean receteAltTuruValid = checkValidAndStyle(receteAltTuru);
		boolean provizyonTipiValid = checkValidAndStyle(provizyonTipi);

		boolean ilValid = checkValidAndStyle(ilKodu);
		// When the list is non-empty, || short-circuits, so the combo is not restyled.
		boolean ilacValid = ilaclar.size() > 0 || checkValidAndStyle(ilac);
		boolean taniValid = tanilar.size() > 0 || checkValidAndStyle(tani);
		boolean tckimlikValid = checkValidAndStyle(tckimlik);
		boolean calisanAdValid = checkValidAndStyle(calisanAd);
		boolean calisanSoyadValid = checkValidAndStyle(calisanSoyad);
		boolean isDateValid = checkValidAndStyle(date);

		return isDateValid && protokolValid && ilValid && ilacValid && taniValid
				&& tckimlikValid && calisanAdValid && calisanSoyadValid && receteTuruValid
				&& receteAltTuruValid && provizyonTipiValid;

	}

	/**
	 * Shown only after a successful send. The final false passed to JFXDialog stops a click on the
	 * overlay from closing it, so the user has to pick one of the four buttons.
	 */
	public void showCalltoActionDialog(EreceteBilgisi prescription, String medulaPrescriptionId) {

		JFXDialogLayout layout = new JFXDialogLayout();
		layout.setHeading(new Text("E-Reçete No: " + medulaPrescriptionId));
		final JFXDialog dialog = new JFXDialog(stackPaneContainer, layout, JFXDialog.DialogTransition.CENTER, false);

		VBox dialogContent = new VBox();
		dialogContent.setSpacing(15.0);
		dialogContent.getChildren().add(new Text("Reçete " + medulaPrescriptionId
				+ " e-reçete numarası ile SGK ya gönderilmiş ve onaylanmıştır."));
		dialogContent.getChildren().add(new Text("Şimdi ne yapmak istersiniz ? "));
		HBox buttons = new HBox();
		JFXButton newPrescriptionButton = new JFXButton("Başka Reçete gir");
		newPrescriptionButton.getStyleClass().add("prescription-button-small");
		JFXButton copyPrescriptionButton = new JFXButton("Reçete'yi Kopyala");
		copyPrescriptionButton.getStyleClass().add("prescription-button-small");
		JFXButton listPrescriptions = new JFXButton("Reçeteleri Listele");
		listPrescriptions.getStyleClass().add("prescription-button-small");
		JFXButton goToMain = new JFXButton("Ana menüye dön");
		goToMain.getStyleClass().add("prescription-button-small");
		buttons.setSpacing(15.0);
		buttons.getChildren().add(copyPrescriptionButton);
		buttons.getChildren().add(newPrescriptionButton);
		buttons.getChildren().add(listPrescriptions);
		buttons.getChildren().add(goToMain);

		dialogContent.getChildren().add(buttons);
		layout.setBody(dialogContent);

		// Each button closes the dialog before navigating through parent. Copy passes the sent
		// prescription along, while the other three buttons pass nothing.
		copyPrescriptionButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				dialog.close();
				parent.proceedToManualPrescription(prescription);

			}
		});

		newPrescriptionButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				dialog.close();
				parent.proceedToManualPrescription();

			}
		});

		listPrescriptions.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				dialog.close();
				parent.proceedToManualPrescriptionTable();

			}
		});

		goToMain.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				dialog.close();
				parent.proceedToMainPage();

			}
		});

		dialog.show();

	}

	/**
	 * Used wherever a failing field should be marked, so validation and styling always happen
	 * together.
	 */
	protected boolean checkValidAndStyle(Control control) {
		boolean isValid = isValid(control);
		styleControlForValidation(control, isValid);
		return isValid;
	}

	/**
	 * Three visual states result. A failing control gets invalid-form-item. A control that was
	 * invalid and now passes swaps it for changed-to-valid-form-item. A control that was never
	 * invalid gets neither class. The contains checks keep the style class list free of
	 * duplicates.
	 */
	protected void styleControlForValidation(Control control, boolean isValid) {
		if (!isValid) {
			if (control.getStyleClass().contains("changed-to-valid-form-item")) {
				control.getStyleClass().remove("changed-to-valid-form-item");
			}
			if (!control.getStyleClass().contains("invalid-form-item")) {
				control.getStyleClass().add("invalid-form-item");
			}
		} else {
			if (control.getStyleClass().contains("invalid-form-item")) {
				control.getStyleClass().remove("invalid-form-item");
				control.getStyleClass().add("changed-to-valid-form-item");
			}
		}
	}

	/**
	 * tckimlik must be exactly eleven digits across the whole text, so ten digits or a trailing
	 * space fails. Text fields with the numeric-input class must parse as an int: "12" passes,
	 * while "1.5", an empty string or a value beyond int range fails. Other text fields only need
	 * to be non-empty, a date picker needs a value, and a combo needs a selection. Any other
	 * control type throws.
	 */
	protected boolean isValid(Control control) {

		if (control.equals(tckimlik)) {
			return !StringUtils.isEmpty(tckimlik.getText()) && tckimlik.getText().matches("\\d{11}");
		} else if (control instanceof JFXTextField) {
			if (control.getStyleClass().contains("numeric-input")) {
				try {
					Integer.parseInt(((JFXTextField) control).getText());
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}

		if (control instanceof JFXDatePicker) {
			return ((JFXDatePicker) control).getValue() != null;
		} else if (control instanceof JFXTextField) {
			return !StringUtils.isEmpty(((JFXTextField) control).getText());
		} else if (control instanceof JFXComboBox<?>) {
			return !((JFXComboBox<?>) control).getSelectionModel().isEmpty();
		}

		throw new RuntimeException("unknown type");
	}

	/**
	 * Returns the first item whose code equals id, or null when none does.
	 */
	protected SimplifiedMedulaListItem getItemFromId(String id, List<SimplifiedMedulaListItem> items) {
		for (SimplifiedMedulaListItem item : items) {
			if (item.getCode().equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Must be called before any alert or send. showAlert and savePrescriptionAction dereference
	 * parent and sendPerformer, and both performers receive the same LoginController.
	 */
	public void setParent(LoginController loginController) {
		this.parent = loginController;
		this.sendPerformer = new MedulaSendPrescriptionPerformer(loginController);
		deletePerformer = new MedulaDeletePrescriptionPerformer(loginController);

	}

	@Override
	public void showAlert(String message) {
		parent.showAlert(message);
	}

	public void setFocus() {
		stackPaneContainer.requestFocus();
	}

}
