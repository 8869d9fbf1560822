// Stand-in for com.github.plushaze.traynotification (TrayNotification library, not on Maven Central): the notice kinds used here.
package com.github.plushaze.traynotification.notification;

public enum Notifications {

	SUCCESS("#2e7d32"), ERROR("#c62828"), NOTICE("#1565c0"), INFORMATION("#37474f");

	final String color;

	Notifications(String color) {
		this.color = color;
	}
}
