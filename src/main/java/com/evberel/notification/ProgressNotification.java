package com.evberel.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A notification for work that is still running (such as the accessory service waiting for the
 * desktop): it shows an indeterminate progress bar until the work is completed.
 */
public class ProgressNotification extends BaseNotification {

	private boolean mCompleted = false;

	public ProgressNotification(String notificationTag, int notificationId, String notificationChannelId, boolean ongoing) {
		super(notificationTag, notificationId, notificationChannelId, ongoing);
	}

	@Override
	public NotificationCompat.Builder create(Context context) {
		NotificationCompat.Builder builder = super.create(context);
		if (!mCompleted)
			builder.setProgress(0, 0, true);
		return builder;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	public void setCompleted(boolean completed) {
		mCompleted = completed;
	}
}
