/*
 * Shows the prescriptions the server holds as a titled table with one send button per row, built
 * with the manual table's helpers. Sending signs the prescription and submits it to Medula. It
 * then updates the row's state, Medula number and send time in memory and refreshes the table.
 * Finally it posts the request and the response together as one transaction to the server under
 * the user's e-mail.
 */
package com.melnevel.registrar.javafx.controller;

import com.jfoenix.controls.JFXButton;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.PrescriptionSignPerSignResponse;
import com.melnevel.gipsy.medula.dto.PrescriptionWebSocketRequest;
import com.melnevel.gipsy.medula.shared.MedulaState;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.UserConfiguration;
import com.melnevel.registrar.service.medula.MedulaSendPrescriptionPerformer;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.slf4j.LoggerFactory;

/**
 * The prescriptions the Perfektive server holds for the user; a row is signed and sent to Medula,
 * and the result goes back to the server.
 */
public class OfflinePerfektivePrescriptionTable extends VBox {

    private final LoginController loginController;
    final TableView<EreceteBilgisiWrapper> table = new TableView<>();

    public OfflinePerfektivePrescriptionTable(LoginController loginController) {
        this.loginController = loginController;
        ManualPrescriptionTable.addColumns(table);
        ManualPrescriptionTable.addActionColumn(table, wrapper -> {
            JFXButton send = new JFXButton("Gönder");
            send.getStyleClass().add("prescription-button-small");
            // The button is disabled only after a successful send, so a row that ended in error
            // can be sent again.
            send.setDisable(wrapper.getState() == MedulaState.SENT_SUCCESSFUL);
            send.setOnAction(event -> send(wrapper));
            return send;
        });
        ManualPrescriptionTable.setUp(this, "Perfektive Offline Reçeteler", table);
    }

    public void setPrescriptions(List<EreceteBilgisiWrapper> prescriptions) {
        table.setItems(FXCollections.observableArrayList(prescriptions));
    }

    void send(EreceteBilgisiWrapper wrapper) {
        // a SOAP fault (e.g. Medula refused the password) too: the row and the server get the error
        PrescriptionSignPerSignResponse response = new MedulaSendPrescriptionPerformer(loginController)
                .performAndAnswerFaults(wrapper.getEreceteBilgisi(), GipsyIntegrationService.getInstance().isCurrentConnectionTest());
        // Each send gets a fresh random identifier and the current time, so a retried row produces
        // a separate transaction.
        PrescriptionWebSocketRequest request = new PrescriptionWebSocketRequest();
        request.setDate(new Date());
        request.setRequestIdentifier(UUID.randomUUID().toString());
        request.setErecete(wrapper.getEreceteBilgisi());
        request.setPrescriptionId(wrapper.getPrescriptionId());
        PerSignTransaction transaction = new PerSignTransaction();
        transaction.setRequest(request);
        transaction.setResponse(response);
        transaction.setUsername(UserConfiguration.getInstance().getUserEmail());
        // A failure still falls through to the post below, so the server receives errors as well
        // as successes.
        if (response.isFailed()) {
            wrapper.setState(MedulaState.SENT_ERROR);
            loginController.showAlert(response.getErrorMessage());
        } else {
            wrapper.setState(MedulaState.SENT_SUCCESSFUL);
            // On success the Medula number is taken from the prescription inside the sign response
            // and stored on the row.
            wrapper.setMedulaPrescriptionId(response.getSignResponse().getEreceteDVO().getEreceteNo());
        }
        // The send time is set for both outcomes; table.refresh is needed because the wrapper
        // changed in place while the list itself did not.
        wrapper.setLastSentToMedula(new Date());
        table.refresh();
        // A failed post is logged and shown to the user but not retried, and the row keeps its new
        // state.
        try {
            GipsyIntegrationService.getInstance()
                    .postTransaction(UserConfiguration.getInstance().getDefaultServerUrl(), transaction);
        } catch (UnirestException e) {
            LoggerFactory.getLogger(getClass()).error("Could not post the result to the server", e);
            loginController.showAlert("Sonuç Perfektive sunucusuna iletilemedi: " + e.getMessage());
        }
    }
}
