/*
 * Checks the centre grid of a new login pane: exactly four children, a header text naming
 * perfektive first, then rows whose second child is a text field, a password field and a check
 * box, placed at grid rows 1 to 4.
 */
package com.melnevel.registrar.javafx.pane;

import static org.junit.jupiter.api.Assertions.*;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.melnevel.registrar.javafx.FxTestSupport;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

class LoginPaneTest {

    @Test
    void centreHoldsTheFourRows() throws Exception {
        GridPane grid = (GridPane) FxTestSupport.fx(() -> new LoginPane().getCenter());
        assertEquals(4, grid.getChildren().size());
        Node[] rows = grid.getChildren().toArray(new Node[0]);
        assertTrue(((Text) rows[0]).getText().contains("perfektive"));
        assertInstanceOf(JFXTextField.class, ((Pane) rows[1]).getChildren().get(1));
        assertInstanceOf(JFXPasswordField.class, ((Pane) rows[2]).getChildren().get(1));
        assertInstanceOf(JFXCheckBox.class, ((Pane) rows[3]).getChildren().get(1));
        // Child i is expected at grid row i + 1, so the header sits at row 1 and the check box row
        // at row 4.
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, GridPane.getRowIndex(rows[i]));
        }
    }
}
