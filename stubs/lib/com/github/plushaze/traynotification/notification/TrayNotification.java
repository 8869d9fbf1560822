// Stand-in for com.github.plushaze.traynotification (TrayNotification library, not on Maven Central): a small popup window
// showing the title and message, closed after the given time. Call it on the JavaFX thread.
package com.github.plushaze.traynotification.notification;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class TrayNotification {

	private String title = "";
	private String message = "";
	private Notifications notification = Notifications.NOTICE;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNotification(Notifications notification) {
		this.notification = notification;
	}

	/**
	 * The popup opens and closes at once with no animation, while the library's tray notification
	 * animates its entrance and exit.
	 */
	public void showAndDismiss(Duration dismissDelay) {
		Text titleText = new Text(title);
		titleText.setFill(Color.WHITE);
		titleText.setStyle("-fx-font-weight: bold; -fx-font-size: 14px");
		Text messageText = new Text(message);
		messageText.setFill(Color.WHITE);
		messageText.setWrappingWidth(320);
		VBox box = new VBox(6, titleText, messageText);
		box.setPadding(new Insets(12));
		box.setStyle("-fx-background-color: " + notification.color);
		Stage stage = new Stage(StageStyle.UNDECORATED);
		stage.setTitle(title);
		stage.setAlwaysOnTop(true);
		stage.setScene(new Scene(box));
		stage.show();
		Rectangle2D screen = Screen.getPrimary().getVisualBounds();
		stage.setX(screen.getMaxX() - stage.getWidth() - 10);
		stage.setY(screen.getMaxY() - stage.getHeight() - 10);
		PauseTransition pause = new PauseTransition(dismissDelay);
		pause.setOnFinished(event -> stage.close());
		pause.play();
	}
}
