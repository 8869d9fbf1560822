package com.melnevel.registrar.javafx;

import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Filters the items of an editable combo box to those containing the typed text and selects the
 * exact or else the first match. The converter set here turns typed text into the matching item
 * (or null), so the editor text never reaches the value as a plain string.
 * The editor of an editable combo box consumes every key press, so a key-pressed handler on the
 * combo box never runs: the listener also listens to key releases itself, and a new listener for
 * the same combo box replaces the previous one.
 */
public class AutoCompleteComboBoxListener<T> implements EventHandler<KeyEvent> {

    private static final Locale TURKISH = new Locale("tr", "TR");

    private final ComboBox<T> comboBox;
    private final ObservableList<T> items;
    // once the popup closes the whole list is back, so a later selection by code finds every item
    private final ChangeListener<Boolean> restoreOnHide = (observable, wasShowing, showing) -> {
        if (!showing) {
            restoreItems();
        }
    };

    public AutoCompleteComboBoxListener(ComboBox<T> comboBox) {
        this.comboBox = comboBox;
        this.items = comboBox.getItems();
        @SuppressWarnings("unchecked")
        EventHandler<KeyEvent> previous = (EventHandler<KeyEvent>) comboBox.getProperties()
                .put(AutoCompleteComboBoxListener.class, this);
        if (previous != null) {
            comboBox.removeEventFilter(KeyEvent.KEY_RELEASED, previous);
            comboBox.showingProperty().removeListener(((AutoCompleteComboBoxListener<?>) previous).restoreOnHide);
        }
        comboBox.addEventFilter(KeyEvent.KEY_RELEASED, this);
        comboBox.showingProperty().addListener(restoreOnHide);
        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T item) {
                return item == null ? "" : item.toString();
            }

            @Override
            public T fromString(String text) {
                ObservableList<T> matches = getMatches(text);
                T exact = getExactMatch(matches, text);
                return exact != null || matches.isEmpty() ? exact : matches.get(0);
            }
        });
    }

    @Override
    public void handle(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.isNavigationKey() || code.isModifierKey() || code == KeyCode.ENTER || code == KeyCode.TAB
                || code == KeyCode.ESCAPE) {
            return;
        }
        // on a key press the editor's text changes only after the event has been handled
        Platform.runLater(this::filter);
    }

    private void filter() {
        String text = comboBox.getEditor().getText();
        if (text == null) {
            text = "";
        }
        ObservableList<T> matches = getMatches(text);
        if (matches.isEmpty()) {
            // no text or no match: the whole list stays (an empty list would hide every item from a later selection)
            comboBox.setItems(items);
            comboBox.getSelectionModel().clearSelection();
            comboBox.hide();
        } else {
            comboBox.setItems(matches);
            T exact = getExactMatch(matches, text);
            comboBox.getSelectionModel().select(exact != null ? exact : matches.get(0));
            comboBox.show();
        }
        // selecting rewrites the editor; the user keeps typing from the text typed so far
        comboBox.getEditor().setText(text);
        comboBox.getEditor().positionCaret(text.length());
    }

    private void restoreItems() {
        if (comboBox.getItems() != items) {
            T value = comboBox.getValue();
            comboBox.setItems(items);
            comboBox.getSelectionModel().select(value);
        }
    }

    private ObservableList<T> getMatches(String text) {
        ObservableList<T> matches = FXCollections.observableArrayList();
        if (text == null || text.isEmpty()) {
            return matches;
        }
        String typed = text.toLowerCase(TURKISH);
        for (T item : items) {
            if (item.toString().toLowerCase(TURKISH).contains(typed)) {
                matches.add(item);
            }
        }
        return matches;
    }

    private T getExactMatch(ObservableList<T> matches, String text) {
        for (T item : matches) {
            if (item.toString().toLowerCase(TURKISH).equals(text.toLowerCase(TURKISH))) {
                return item;
            }
        }
        return null;
    }
}
