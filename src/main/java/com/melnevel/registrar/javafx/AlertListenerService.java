/*
 * Lets any caller hand a message to whatever shows alerts to the user.
 */
package com.melnevel.registrar.javafx;

public interface AlertListenerService {

	void showAlert(String message);
}
