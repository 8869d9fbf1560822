/*
 * Controller of the footer bar loaded from FXML: it holds the user's name text and shows or hides
 * the whole bar by switching its visibility.
 */
package com.melnevel.registrar.javafx.controller;

import javafx.fxml.FXML;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class FooterController {

    @FXML
    private HBox footerPane;

    @FXML
    Text usernameSurname;

    private LoginController parent;

    public void setParent(LoginController parent) {
        this.parent = parent;
    }

    public void hide() {
        footerPane.setVisible(false);
    }

    public void show() {
        footerPane.setVisible(true);
    }
}
