package com.evberel.notification;

import android.app.PendingIntent;

/**
 * Supplies the actions of shown notifications. Each method returns null when the listener has no
 * action for that notification, so the next listener is asked.
 */
public interface INotificationActionListener {

	PendingIntent getNotificationTapAction(int notificationId);

	PendingIntent getDeleteIntent(int notificationId);

	PendingIntent getNotificationButtonAction(int notificationId, int buttonId);
}
