package com.melnevel.registrar.javafx.pane;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

/**
 * A pane whose centre is the pane the subclass builds.
 */
public abstract class AbstractRegistrarPane extends BorderPane {

    public AbstractRegistrarPane() {
        setCenter(getCenterPane());
    }

    protected abstract Pane getCenterPane();
}
