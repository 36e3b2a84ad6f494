package com.evberel.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * The app's description of a notification channel, kept also below Android O, where the OS has
 * no channels and the handler plays sound and vibration itself. Name, description and group are
 * string resource ids (0 for none).
 */
public class NotificationChannel {

	private final String mChannelId;
	private final int mName;
	private final int mImportance;
	private int mDescription = 0;
	private int mGroup = 0;

	public NotificationChannel(String channelId, int nameResourceId, int importance) {
		mChannelId = channelId;
		mName = nameResourceId;
		mImportance = importance;
	}

	public void setDescription(int descriptionResourceId) {
		mDescription = descriptionResourceId;
	}

	public String getChannelId() {
		return mChannelId;
	}

	public int getGroup() {
		return mGroup;
	}

	/**
	 * Channels from default importance on make the default notification sound; quieter ones none.
	 */
	public Uri getSoundUri(Context context) {
		if (mImportance >= android.app.NotificationManager.IMPORTANCE_DEFAULT)
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		return null;
	}

	/**
	 * No channel of the app vibrates with its own pattern.
	 */
	public long[] getVibratePattern() {
		return null;
	}

	/**
	 * The OS channel for Android O and newer, null below. Its group id is built the same way as
	 * the group the handler creates: package name, "_", group name.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public android.app.NotificationChannel toAppChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		android.app.NotificationChannel channel = new android.app.NotificationChannel(
				mChannelId, context.getString(mName), mImportance);
		if (mDescription != 0)
			channel.setDescription(context.getString(mDescription));
		if (mGroup != 0)
			channel.setGroup(context.getPackageName() + "_" + context.getString(mGroup));

		Uri sound = getSoundUri(context);
		if (sound != null) {
			channel.setSound(sound, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
		} else {
			channel.setSound(null, null);
		}
		long[] vibratePattern = getVibratePattern();
		channel.enableVibration(vibratePattern != null);
		channel.setVibrationPattern(vibratePattern);
		return channel;
	}
}
