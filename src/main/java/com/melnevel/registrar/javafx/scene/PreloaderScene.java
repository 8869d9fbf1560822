package com.melnevel.registrar.javafx.scene;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Shown while the program prepares its files and the login screen.
 */
public class PreloaderScene extends Scene {

    public PreloaderScene() {
        super(createPane(), 800, 600);
    }

    private static VBox createPane() {
        VBox pane = new VBox(20, new ProgressIndicator(), new Text("Yükleniyor..."));
        pane.setAlignment(Pos.CENTER);
        return pane;
    }
}
