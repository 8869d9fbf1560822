/*
 * Checks the login screen's FXML wiring and the typing behaviour of AutoCompleteComboBoxListener.
 * The wiring test uses reflection to see that every @FXML field of the login controller and its
 * nested form and footer controllers was filled. The combo test builds its own three-province box
 * and fires synthetic key events to check filtering, selection and reset.
 */
package com.melnevel.registrar.javafx;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.dto.SimplifiedProvince;
import com.melnevel.registrar.javafx.controller.LoginController;
import com.jfoenix.controls.JFXComboBox;

import java.lang.reflect.Field;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LoginViewTest {

    /**
     * Only the controller's own declared fields are checked, not those of superclasses. resources
     * is skipped because FXMLLoader fills it only when a resource bundle is given, and loadLogin
     * gives none.
     */
    static void assertInjected(Object controller) throws Exception {
        for (Field field : controller.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(FXML.class) && !field.getName().equals("resources")) {
                field.setAccessible(true);
                assertNotNull(field.get(controller), field.getName());
            }
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void loginViewInjectsEveryField() throws Exception {
        // Requires assertions to be enabled (-ea) for this class.
        assertTrue(LoginViewTest.class.desiredAssertionStatus());
        LoginController login = FxTestSupport.loadLogin();
        assertInjected(login);
        Object form = get(login, "manualPrescriptionController");
        assertInjected(form);
        assertInjected(get(login, "footerController"));
        // kez must carry both the numeric-input and text-field style classes, while adet must not
        // be numeric.
        assertTrue(((Control) get(form, "kez")).getStyleClass().containsAll(List.of("numeric-input", "text-field")));
        assertFalse(((Control) get(form, "adet")).getStyleClass().contains("numeric-input"));
        // Stylesheets are read on the FX thread; the first one must be persign.css.
        assertTrue(FxTestSupport.fx(() -> FxTestSupport.stage.getScene().getStylesheets().get(0).endsWith("persign.css")));
    }

    @Test
    void typingFiltersAndSelects() throws Exception {
        JFXComboBox<SimplifiedProvince> combo = FxTestSupport.fx(() -> {
            JFXComboBox<SimplifiedProvince> box = new JFXComboBox<>();
            // Two names start with the Turkish dotted capital İ, which lets typed lower-case i be
            // checked against them.
            for (String[] p : new String[][] { { "6", "Ankara" }, { "34", "İstanbul" }, { "35", "İzmir" } }) {
                SimplifiedProvince province = new SimplifiedProvince();
                province.setCode(p[0]);
                province.setName(p[1]);
                box.getItems().add(province);
            }
            box.setEditable(true);
            box.addEventHandler(KeyEvent.KEY_PRESSED, new AutoCompleteComboBoxListener<>(box));
            Stage stage = new Stage();
            stage.setScene(new Scene(box));
            stage.show();
            return box;
        });
        // Typing "iz" leaves only İzmir, selects it, and keeps the typed text unchanged in the
        // editor.
        type(combo, "iz");
        assertEquals("1 İzmir", FxTestSupport.fx(() -> combo.getItems().size() + " " + combo.getValue()));
        assertEquals("iz", FxTestSupport.fx(() -> combo.getEditor().getText()));
        // Text that matches nothing clears the selection, and committing it yields a null value
        // rather than a new item.
        type(combo, "q!");
        assertEquals(-1, (int) FxTestSupport.fx(() -> combo.getSelectionModel().getSelectedIndex()));
        FxTestSupport.fx(() -> { combo.commitValue(); return null; });
        assertNull(FxTestSupport.fx(combo::getValue));
        FxTestSupport.fx(() -> { combo.getEditor().clear(); return null; });
        // Upper-case "İSTA" still finds İstanbul, code 34.
        type(combo, "İSTA");
        FxTestSupport.fx(() -> { combo.commitValue(); return null; });
        assertEquals("34", FxTestSupport.fx(() -> combo.getValue().getCode()));
        FxTestSupport.fx(() -> { combo.getEditor().clear(); return null; });
        // An empty string sends a single backspace; with an empty editor, all three items come
        // back.
        type(combo, "");
        assertEquals(3, (int) FxTestSupport.fx(() -> combo.getItems().size()));
    }

    private static void type(JFXComboBox<?> combo, String text) throws Exception {
        FxTestSupport.fx(() -> {
            // Each character becomes a KEY_PRESSED with KeyCode.A, a KEY_TYPED that carries the
            // character, and a KEY_RELEASED. A backspace gets only the pressed and released
            // events.
            for (String c : (text.isEmpty() ? "\b" : text).split("")) {
                KeyCode code = c.equals("\b") ? KeyCode.BACK_SPACE : KeyCode.A;
                combo.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
                if (code == KeyCode.A) {
                    combo.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, c, "", KeyCode.UNDEFINED, false, false, false, false));
                }
                combo.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
            }
            return null;
        });
        // An empty task queued after the typing completes only after the tasks queued before it,
        // so later reads see the finished state.
        FxTestSupport.fx(() -> null);
    }
}
