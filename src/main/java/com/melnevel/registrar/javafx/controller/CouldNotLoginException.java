package com.melnevel.registrar.javafx.controller;

/**
 * The login failed; the cause says why (its message is what the user is shown).
 */
public class CouldNotLoginException extends Exception {

    public CouldNotLoginException(Exception cause) {
        super(cause);
    }
}
