package com.evberel.notification;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.evberel.handler.NotificationHandler;
import com.evberel.signature_sdk.R;

/**
 * A notification of the app: tag and id (as used with the notification manager), channel,
 * priority, category and the title as a string resource. {@link #create} builds it afresh each
 * time, so changed texts show on the next showNotification. Taps and deletions are asked from the
 * NotificationHandler's action listeners.
 */
public class BaseNotification {

	private final String mNotificationTag;
	private final int mNotificationId;
	private final String mNotificationChannelId;
	private final boolean mOngoing;
	private int mPriority = NotificationCompat.PRIORITY_DEFAULT;
	private String mCategory = null;
	private int mContentTitleId = 0;
	/**
	 * When the notification was last built, -1 before. A shown notification counts as a
	 * confirmation of something the user already saw, so showing it wakes no screen.
	 */
	private long mTimeShown = -1L;

	public BaseNotification(String notificationTag, int notificationId, String notificationChannelId, boolean ongoing) {
		mNotificationTag = notificationTag;
		mNotificationId = notificationId;
		mNotificationChannelId = notificationChannelId;
		mOngoing = ongoing;
	}

	public NotificationCompat.Builder create(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mNotificationChannelId)
				.setSmallIcon(R.mipmap.icon)
				.setPriority(mPriority)
				.setOngoing(mOngoing)
				.setAutoCancel(!mOngoing)
				.setOnlyAlertOnce(true);

		if (mContentTitleId != 0)
			builder.setContentTitle(context.getString(mContentTitleId));
		if (mCategory != null)
			builder.setCategory(mCategory);

		PendingIntent tapAction = NotificationHandler.sharedInstance().getNotificationTapAction(mNotificationId);
		if (tapAction != null)
			builder.setContentIntent(tapAction);
		PendingIntent deleteIntent = NotificationHandler.sharedInstance().getDeleteIntent(mNotificationId);
		if (deleteIntent != null)
			builder.setDeleteIntent(deleteIntent);

		mTimeShown = System.currentTimeMillis();
		builder.setWhen(mTimeShown);
		return builder;
	}

	public String getNotificationTag() {
		return mNotificationTag;
	}

	public int getNotificationId() {
		return mNotificationId;
	}

	public String getNotificationChannelId() {
		return mNotificationChannelId;
	}

	public boolean isOngoing() {
		return mOngoing;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public void setContentTitleId(int contentTitleId) {
		mContentTitleId = contentTitleId;
	}

	public long getTimeShown() {
		return mTimeShown;
	}
}
