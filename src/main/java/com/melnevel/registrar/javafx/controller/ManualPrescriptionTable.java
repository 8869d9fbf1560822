/*
 * Builds a white, titled panel that lists the manual prescriptions saved on this computer in a
 * table: four text columns plus an actions column whose cells hold a copy button and a delete
 * button for each row. Copy hands the prescription to the login controller. Delete asks Medula to
 * delete the signed prescription; on success it marks the row DELETED, saves it and reloads the
 * list from local storage. The static helpers that build the columns and lay out the panel are
 * reused by the offline table, so both panels look the same.
 */
package com.melnevel.registrar.javafx.controller;

import com.jfoenix.controls.JFXButton;
import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.ImzaliEreceteSilBilgisi;
import com.melnevel.gipsy.medula.KisiBilgisi;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PrescriptionDeletePerSignResponse;
import com.melnevel.gipsy.medula.shared.MedulaState;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.medula.MedulaDeletePrescriptionPerformer;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * The manual prescriptions saved on this computer, with copy and delete (at Medula) per row.
 */
public class ManualPrescriptionTable extends VBox {

    private final LoginController loginController;
    /**
     * Rows come only through setPrescriptions, which wraps the given list in a new observable
     * list.
     */
    final TableView<EreceteBilgisiWrapper> table = new TableView<>();

    public ManualPrescriptionTable(LoginController loginController) {
        this.loginController = loginController;
        addColumns(table);
        // The button factory runs on every cell update, so the buttons always match the row's
        // current state.
        addActionColumn(table, wrapper -> {
            JFXButton copy = new JFXButton("Kopyala");
            copy.getStyleClass().add("prescription-button-small");
            copy.setOnAction(event -> loginController.proceedToManualPrescription(wrapper.getEreceteBilgisi()));
            JFXButton delete = new JFXButton("Sil");
            delete.getStyleClass().add("prescription-button-small");
            // A row that is already DELETED can still be copied but cannot be deleted again.
            delete.setDisable(wrapper.getState() == MedulaState.DELETED);
            delete.setOnAction(event -> delete(wrapper));
            return new HBox(5, copy, delete);
        });
        setUp(this, "Manuel Reçeteler", table);
    }

    /**
     * Only reads the saved list; the table changes only when the result is passed to
     * setPrescriptions, as delete does.
     */
    public List<EreceteBilgisiWrapper> refreshData() {
        return PersistenceService.getInstance().getSavedManualPrescriptions();
    }

    public void setPrescriptions(List<EreceteBilgisiWrapper> prescriptions) {
        table.setItems(FXCollections.observableArrayList(prescriptions));
    }

    /**
     * The request combines the Medula number stored on the wrapper with the facility and doctor of
     * the prescription itself, and it goes to the test or live service as isCurrentConnectionTest
     * reports.
     */
    void delete(EreceteBilgisiWrapper wrapper) {
        EreceteBilgisi prescription = wrapper.getEreceteBilgisi();
        ImzaliEreceteSilBilgisi silBilgisi = new ImzaliEreceteSilBilgisi();
        silBilgisi.setEreceteNo(wrapper.getMedulaPrescriptionId());
        silBilgisi.setTesisKodu(prescription.getTesisKodu());
        silBilgisi.setDoktorTcKimlikNo(prescription.getDoktorTcKimlikNo());
        PrescriptionDeletePerSignResponse response = new MedulaDeletePrescriptionPerformer(loginController)
                .performActionAndPreparePerSignResponse(silBilgisi,
                        GipsyIntegrationService.getInstance().isCurrentConnectionTest());
        // On failure nothing is saved and the row keeps its state; only success saves DELETED and
        // reloads the list, which also disables that row's delete button.
        if (response.isFailed()) {
            loginController.showAlert(response.getErrorMessage());
        } else {
            wrapper.setState(MedulaState.DELETED);
            PersistenceService.getInstance().savePrescription(wrapper);
            setPrescriptions(refreshData());
        }
    }

    /** Date, e-prescription number, patient and state columns, shared with the offline table. */
    static void addColumns(TableView<EreceteBilgisiWrapper> table) {
        // Cell values are plain strings computed from the row for each column, so they change on
        // screen only when cells are updated, for example by table.refresh or by new items.
        table.getColumns().add(column("Tarih", wrapper -> wrapper.getEreceteBilgisi().getReceteTarihi()));
        table.getColumns().add(column("E-Reçete No", EreceteBilgisiWrapper::getMedulaPrescriptionId));
        table.getColumns().add(column("Hasta", wrapper -> {
            KisiBilgisi patient = wrapper.getEreceteBilgisi().getKisiBilgisi();
            // A prescription without a patient gives an empty cell instead of a
            // NullPointerException.
            return patient == null ? "" : patient.getAdi() + " " + patient.getSoyadi();
        }));
        table.getColumns().add(column("Durum", wrapper -> getStateText(wrapper.getState())));
    }

    /** The row's buttons, made for each shown prescription; shared with the offline table. */
    static void addActionColumn(TableView<EreceteBilgisiWrapper> table, Function<EreceteBilgisiWrapper, Node> buttons) {
        // The column's value is the row itself, so the cell factory receives the whole wrapper to
        // build its buttons from.
        TableColumn<EreceteBilgisiWrapper, EreceteBilgisiWrapper> actions = new TableColumn<>("İşlemler");
        actions.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        actions.setCellFactory(column -> new TableCell<EreceteBilgisiWrapper, EreceteBilgisiWrapper>() {
            @Override
            protected void updateItem(EreceteBilgisiWrapper wrapper, boolean empty) {
                super.updateItem(wrapper, empty);
                // Cells are reused while scrolling, so empty cells must drop their graphic or
                // stale buttons would stay on blank rows.
                setGraphic(empty || wrapper == null ? null : buttons.apply(wrapper));
            }
        });
        table.getColumns().add(actions);
    }

    static void setUp(VBox box, String title, TableView<EreceteBilgisiWrapper> table) {
        Text header = new Text(title);
        header.setStyle("-fx-font-size: 18px; -fx-font-weight: bold");
        // Constrained resizing spreads the columns over the table's width, and the table takes all
        // the spare height of the box.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);
        box.setSpacing(10);
        box.setPadding(new Insets(15));
        box.setStyle("-fx-background-color: white");
        box.getChildren().addAll(header, table);
    }

    private static TableColumn<EreceteBilgisiWrapper, String> column(String title,
            Function<EreceteBilgisiWrapper, String> value) {
        TableColumn<EreceteBilgisiWrapper, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    private static String getStateText(MedulaState state) {
        // A null state shows as an empty cell.
        if (state == null) {
            return "";
        }
        switch (state) {
            case NOT_SENT:
                return "Gönderilmedi";
            case SENT_SUCCESSFUL:
                return "Gönderildi";
            case SENT_ERROR:
                return "Medula hatası";
            case COULDNOTSEND:
                return "Gönderilemedi";
            // The default catches DELETED and any other constant not listed above, so all of them
            // read as deleted.
            default:
                return "Silindi";
        }
    }
}
