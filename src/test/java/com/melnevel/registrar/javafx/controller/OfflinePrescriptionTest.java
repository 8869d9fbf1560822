/*
 * Reuses OnlineModeTest's servers and helpers to log a doctor in and open the offline Perfektive
 * prescription table from its main-page tile. It sends one row successfully and one with a refused
 * Medula password, and checks that renewing the table keeps each row's result. It ends by opening
 * Perfektive in a web view and waiting for the logged-in page. The servers are started once for
 * the class, and OnlineModeTest.stop restores the system properties.
 */
package com.melnevel.registrar.javafx.controller;

import static com.melnevel.registrar.javafx.FxTestSupport.fx;
import static com.melnevel.registrar.javafx.controller.OnlineModeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.shared.MedulaState;
import com.melnevel.registrar.javafx.FxTestSupport;
import com.melnevel.registrar.service.UserConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OfflinePrescriptionTest {

    @BeforeAll
    static void startServers() throws Exception {
        OnlineModeTest.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        OnlineModeTest.stop();
    }

    /**
     * Waits for the two per-row send buttons, then fires the one in the requested row. The caller
     * asserts on the returned wrapper right after firing, so the send must have updated it by
     * then.
     */
    static EreceteBilgisiWrapper sendRow(OfflinePerfektivePrescriptionTable offline, int row) throws Exception {
        await(() -> fx(() -> offline.table.lookupAll(".prescription-button-small").size() == 2));
        fx(() -> {
            // The button's parent is taken as the TableCell, so the cell index is the row number.
            offline.table.lookupAll(".prescription-button-small").stream().filter(b -> ((TableCell<?, ?>) b.getParent()).getIndex() == row)
                    .map(ButtonBase.class::cast).findFirst().get().fire();
            return null;
        });
        return offline.table.getItems().get(row);
    }

    /**
     * Returns the first window whose scene root is a WebView; if none is open, get(0) throws.
     */
    static WebView view() {
        return (WebView) Window.getWindows().filtered(w -> w.getScene().getRoot() instanceof WebView).get(0).getScene().getRoot();
    }

    @Test
    void sendsAnOfflinePrescriptionThenOpensPerfektive() throws Exception {
        // A new configuration instance keeps settings left by other tests from deciding which
        // tiles exist.
        UserConfiguration.setInstance(UserConfiguration.getNewInstance());
        LoginController login = loginDoctor();
        OfflinePerfektivePrescriptionTable offline = fx(() -> {
            // loginDoctor returns once the stage is iconified, so the stage is restored before its
            // scene is searched for the tile.
            FxTestSupport.stage.setIconified(false);
            Node tile = FxTestSupport.stage.getScene().lookup(".mainaction-offline");
            // The tile is a plain node, not a button, so a MOUSE_CLICKED event with a click count
            // of 1 is dispatched to it directly.
            Event.fireEvent(tile, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, null, 1, false, false, false, false, false,
                    false, false, false, false, false, null));
            // The offline table is picked out by type from the children of the scene root.
            return (OfflinePerfektivePrescriptionTable) FxTestSupport.stage.getScene().getRoot().getChildrenUnmodifiable()
                    .filtered(OfflinePerfektivePrescriptionTable.class::isInstance).get(0);
        });
        assertEquals(List.of("OFF-1 Mehmet", "OFF-2 Zeynep"), offline.table.getItems().stream()
                .map(w -> w.getPrescriptionId() + " " + w.getEreceteBilgisi().getKisiBilgisi().getAdi()).collect(Collectors.toList()));

        EreceteBilgisiWrapper sent = sendRow(offline, 0);
        assertEquals(MedulaState.SENT_SUCCESSFUL, sent.getState());
        assertTrue(medula.holds(sent.getMedulaPrescriptionId()));
        // Renewing replaces the row objects, as assertNotSame shows, so the matching state and
        // number must come from what was stored, not from the old wrapper.
        fx(() -> { fire("renewButton"); return null; });
        EreceteBilgisiWrapper renewed = offline.table.getItems().get(0);
        assertNotSame(sent, renewed);
        assertEquals(MedulaState.SENT_SUCCESSFUL + " " + sent.getMedulaPrescriptionId(), renewed.getState() + " " + renewed.getMedulaPrescriptionId());

        // The wrong password applies only to the second send. The finally block clears it even
        // when an assertion fails, so the Perfektive step below and later tests run without it.
        System.setProperty("medula.test.password", "yanlis");
        try {
            EreceteBilgisiWrapper refused = sendRow(offline, 1);
            assertEquals(MedulaState.SENT_ERROR, refused.getState());
            assertTrue(fx(() -> FxTestSupport.stage.getScene().lookup("#alertBox").isVisible()));
            fx(() -> { fire("renewButton"); return null; });
            renewed = offline.table.getItems().get(1);
            assertEquals(MedulaState.SENT_ERROR, renewed.getState());
        } finally {
            System.clearProperty("medula.test.password");
        }

        // the login load runs first (a load started at once would cancel it), then the page for the user
        String location = fx(() -> {
            login.openPerfektive();
            return view().getEngine().getLocation();
        });
        // The first load must be the login URL carrying the account name and a password value of
        // 32 hexadecimal digits.
        assertTrue(location.matches(".*/rest/login\\?AccountName=doctor@example.com&Password=[0-9a-f]{32}"), location);
        await(() -> fx(() -> String.valueOf(view().getEngine().getTitle())).contains("Ayşe Yılmaz (doctor@example.com)"));
        // The web view window is hidden so a later view() call does not find it first.
        fx(() -> { view().getScene().getWindow().hide(); return null; });
    }
}
