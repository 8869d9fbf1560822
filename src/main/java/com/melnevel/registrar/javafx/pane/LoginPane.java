/*
 * Builds the login form's central area: a grid holding a header text and three label-plus-control
 * rows for e-mail, password and a remember-me checkbox, all placed in column 1 and returned as the
 * result of the getCenterPane override from AbstractRegistrarPane.
 */
package com.melnevel.registrar.javafx.pane;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import jfxtras.scene.layout.HBox;

public class LoginPane extends AbstractRegistrarPane {

	   @Override
	    protected Pane getCenterPane() {
    GridPane loginCenterPane = new GridPane();
    loginCenterPane.setHgap(10);
    loginCenterPane.setVgap(10);
    loginCenterPane.setPadding(new Insets(25, 25, 25, 25));
        
	// row starts at 1 and each add post-increments it, so the four nodes land in rows 1 to 4 of
	// column 1, leaving row 0 and column 0 empty.
	int row = 1;
	Text header =new Text("Lütfen perfektive kullanıcı adı ve şifrenizi giriniz.");
	Label emailLabel = new Label("E-Posta:");
	JFXTextField emailField = new JFXTextField();

	Label passwordLabel = new Label("Şifre:");
	JFXPasswordField passwordField = new JFXPasswordField();
	
	
	
	
	// Each label is boxed with its control in an HBox with 10px spacing, so the pair sits side by
	// side in a single grid cell.
	HBox emailBox = new HBox();
	emailBox.getChildren().addAll(emailLabel,emailField);
	emailBox.setSpacing(10);
	HBox passwordBox = new HBox();
	passwordBox.getChildren().addAll(passwordLabel,passwordField);
	passwordBox.setSpacing(10);
	
	Label rememberLabel = new Label("Beni Hatırla");
		JFXCheckBox rememberCheckBox = new JFXCheckBox();
		HBox rememberBox = new HBox();
		rememberBox.setSpacing(10);
		rememberBox.getChildren().addAll(rememberLabel,rememberCheckBox);

	loginCenterPane.add(header, 1, row++);
	loginCenterPane.add(emailBox, 1, row++);
	loginCenterPane.add(passwordBox, 1, row++);
	loginCenterPane.add(rememberBox, 1, row++);
	return loginCenterPane;
	}
}
