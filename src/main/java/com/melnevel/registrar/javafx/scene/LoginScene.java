/*
 * A scene for the given root that adds the application stylesheet loaded from the classpath.
 */
package com.melnevel.registrar.javafx.scene;

import javafx.scene.Parent;
import javafx.scene.Scene;

public class LoginScene extends Scene {

    public LoginScene(Parent root) {
        super(root);
        getStylesheets().add(LoginScene.class.getResource("/css/persign.css").toExternalForm());
    }
}
