/*
 * Posts app notifications through the system, or, when system settings would hide them, replays
 * their vibration and sound and shows a snackbar hint over the current activity. showNotification
 * briefly wakes the screen for most notifications and asks getNotificationShownProperties whether
 * the notification may appear and which vibration pattern and sound apply. It then takes either
 * the system path or the fallback path, and may schedule an automatic dismissNotification. One
 * shared instance holds the registered action listeners, which are asked in order for delete, tap
 * and button intents, and a map of app channel definitions by channel id that
 * addNotificationChannel fills and the pre-Oreo path reads. onDestroy drops that instance, so the
 * next sharedInstance call builds a fresh one with empty collections.
 */
package com.evberel.handler;

import android.app.ActivityManager;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.evberel.helper.AppContext;
import com.evberel.notification.BaseNotification;
import com.evberel.notification.INotificationActionListener;
import com.evberel.notification.NotificationChannel;
import com.evberel.notification.ProgressNotification;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.javatuples.Triplet;

/**
 * Acts as a single INotificationActionListener that forwards each request to the registered
 * listeners, so code building notifications only has to ask this one object.
 */
public class NotificationHandler implements INotificationActionListener {

	private static final String DEBUG_TAG = "NotificationHandler";

	/**
	 * Created lazily by sharedInstance and set back to null by onDestroy.
	 */
	private static NotificationHandler sNotificationHandler = null;

	/**
	 * Kept in registration order without duplicates; onDestroy sets it to null, after which
	 * adding, removing and lookups on that old instance do nothing.
	 */
	private ArrayList<INotificationActionListener> mNotificationActionListener = new ArrayList<INotificationActionListener>();
	/**
	 * App channel definitions keyed by channel id, where the first registration for an id wins;
	 * the pre-Oreo path reads its vibration pattern and sound from here.
	 */
	private HashMap<String, NotificationChannel> mNotificationChannels = new HashMap<>();
	
	/**
	 * Returns the existing instance or builds a new one; after onDestroy this yields a new
	 * instance with no listeners and no channels.
	 */
	public static NotificationHandler sharedInstance() {
		// init the singleton instance
		if (sNotificationHandler == null) {
			Log.i(DEBUG_TAG, 
					"NotificationHandler singleton initializing ...");
			sNotificationHandler = new NotificationHandler();
		}
		
		return sNotificationHandler;
	}
	
	private NotificationHandler() {}

	/**
	 * Uses the normal rule, so a notification that settings would hide is not forced onto the
	 * system path.
	 */
	public void showNotification(Context context, BaseNotification notification) {
		this.showNotification(context, notification, false);
	}

	/**
	 * A null context or notification returns at once; forceShowDisabledNotifications only lifts
	 * the importance or priority check, while lock task mode, app-wide disabled notifications and
	 * a blocked channel group still keep it off the system path.
	 */
	public void showNotification(Context context, BaseNotification notification,
	        boolean forceShowDisabledNotifications) {

		if (context == null || notification == null)
			return;

        boolean isProgressNotificationAndCompleted = (notification instanceof ProgressNotification) &&
                ((ProgressNotification) notification).isCompleted();
        // A confirmation has a shown time of zero or more and is not a completed progress
        // notification; e.g. timeShown -1 gives false, while timeShown 0 on an unfinished progress
        // notification gives true and skips the wake-up below.
        boolean isConfirmationNotification = notification.getTimeShown() >= 0L &&
                !isProgressNotificationAndCompleted;

		// ################################################
		// wake up the screen for a short time, unless this
		// is a notification with a shown time that isn't a
		// completed progress notification
		// ################################################
		if ( !isConfirmationNotification ) {
			try {
				// Wakes the screen with a wake lock that releases itself after 2500 ms; the tag
				// joins the package name and notification id, and any failure is only logged so
				// that posting still goes ahead.
				PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock =
				        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
                                PowerManager.ACQUIRE_CAUSES_WAKEUP|
                                PowerManager.ON_AFTER_RELEASE,
						context.getPackageName()+"_"+notification.getNotificationId()+":NotificationWakeLock");
				wakeLock.acquire(2500);				
			} catch (Exception e) {
				Log.w(DEBUG_TAG, "Failed to acquire wake lock for showing notification:", e);
			}
		}

		// Value0 decides system posting, value1 is the vibration pattern and value2 the sound URI
		// used only by the fallback path; either of the last two may be null.
		Triplet<Boolean, long[], Uri> shouldBeShown_Vibrate_Sound =
				this.getNotificationShownProperties(notification,forceShowDisabledNotifications);

		NotificationCompat.Builder notificationBuilder = notification.create(context);
		if (shouldBeShown_Vibrate_Sound.getValue0()) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			// Tag and id together identify the posted notification, so dismissNotification has to
			// cancel with the same pair.
			notificationManager.notify(notification.getNotificationTag(),
									   notification.getNotificationId(), notificationBuilder.build());
		} else if (!(notification instanceof ProgressNotification) || isProgressNotificationAndCompleted) {
			// ################################################
			// PLAN-B! 
			// in case the notification shouldn't be shown
			// we will play its vibration and sound and show
			// a hint as snackbar on top of the currently
			// active mCurrentActivity (only for non-progress
			// notifications or completed progress notifications)
			// ################################################

			// initiate vibration for disabled notifications!
			if ( shouldBeShown_Vibrate_Sound.getValue1() != null ) {
				try {
					// Uses the application-wide context from AppContext instead of the caller's
					// context; a repeat index of -1 plays the pattern once.
					Vibrator vibrator = 
							(Vibrator) AppContext.mContext.getSystemService(Context.VIBRATOR_SERVICE);
					if ( vibrator != null ) {
						// VibrationEffect exists only from API 26, so older releases use the
						// long[] overload with the same pattern and no repeat.
						if ( android.os.Build.VERSION.SDK_INT >=
								android.os.Build.VERSION_CODES.O ) {
							vibrator.vibrate(
								VibrationEffect.createWaveform(
										shouldBeShown_Vibrate_Sound.getValue1(),
										-1));
						} else {
							vibrator.vibrate(
									shouldBeShown_Vibrate_Sound.getValue1(),
									-1);
						}						
					}
				} catch (Exception e) {
					Log.w(DEBUG_TAG, "failed to initialize vibration for disabled notification", e);
				}
			}
			
			// initiate sound for disabled notifications!
			if ( shouldBeShown_Vibrate_Sound.getValue2() != null ) {
				try {
					// Plays the sound once through a Ringtone; nothing here stops it, so it ends
					// when the sound does.
					RingtoneManager.getRingtone(AppContext.mContext,
							shouldBeShown_Vibrate_Sound.getValue2()).play();
				} catch (Exception e) {
					Log.w(DEBUG_TAG, "failed to initialize sound for disabled notification", e);
				}				
			}
			
			// display snackbar message (either with no-sound or in combination
			// with sound set for this notification channel, which is used by this
			// notification
            try {
                // Anchored to the content view of AppContext.mCurrentActivity for a duration in
                // milliseconds read from resources; if this throws, including when there is no
                // current activity, the catch below only logs a warning.
                Snackbar snackbar =
                        Snackbar.make(
                                (ViewGroup) AppContext.mCurrentActivity.findViewById(android.R.id.content),
                                R.string.notification_snackbar_message,
                                AppContext.mResources.getInteger(R.integer.notification_fallback_snackbar_duration_in_millis)
                        );
                if (snackbar != null) {
                    // check for a notification tap action ...
                    PendingIntent notificationTapAction =
                            sharedInstance().getNotificationTapAction(notification.getNotificationId());

                    // The action button appears only when some registered listener supplies a tap
                    // intent for this id; otherwise the snackbar is a plain message.
                    if (notificationTapAction != null) {
                        snackbar.setAction(R.string.notification_snackbar_action,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Fires the same PendingIntent a tap on the
                                            // notification would send; a failed send is only
                                            // logged.
                                            notificationTapAction.send();
                                        } catch (Exception e) {
                                            Log.w(DEBUG_TAG,
                                                    "failed to execute " +
                                                            "notification tap via snackbar action",
                                                    e);
                                        }
                                    }
                                })
                                .addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar sb) {
                                        Log.i(DEBUG_TAG, "snackbar shown");
                                    }

                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        Log.i(DEBUG_TAG, "snackbar dismissed: " + event);
                                    }
                                });
                        // The action colour is set only here because a plain snackbar has no
                        // action text.
                        snackbar.setActionTextColor(AppContext.mResources.getColor(R.color.snackbar_action_text_color));
                    }
                    snackbar.show();
                }
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "failed to show notification-hint in snackbar", e);
            }
		}
		
		// automatically dismiss notification after the configured
		// delay in R.integer.notification_autoDismissInMillis
		// (with value < 1 for this configuration, auto dismiss will be
		// disabled)
		if ( !notification.isOngoing() ) {
			// Example: a resource value of 5000 cancels the notification five seconds after
			// posting, and 0 or less turns this off; ongoing notifications skip it and stay until
			// dismissed explicitly.
			int delay = context.getResources().getInteger(R.integer.notification_autoDismissInMillis);
			if (delay > 0) {
				// Posting to the main looper lets this run no matter which thread called
				// showNotification; the lambda keeps context and notification alive until it
				// fires.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(() -> {
                    NotificationHandler.dismissNotification(context, notification);
                }, delay);
			}
		}
	}

	/**
	 * Cancels by the same tag and id used for posting; a null notification is ignored.
	 */
	public static void dismissNotification(Context context, BaseNotification notification) {
		if (notification != null) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.cancel(notification.getNotificationTag(), notification.getNotificationId());
		}
	}

	/**
	 * Returns (show, vibration pattern, sound URI); a null notification gives (false, null, null),
	 * as does, on Oreo and later, a channel id unknown to the system, so the fallback then shows
	 * only the snackbar.
	 */
	private Triplet<Boolean, long[], Uri> getNotificationShownProperties(
	        BaseNotification notification, boolean forceShowDisabledNotifications) {
		
		if (notification == null) {
			return new Triplet<Boolean, long[], Uri>(false, null, null);
		}

		// check lock task mode state
		boolean isInLockTaskMode = false;
		// In lock task mode the system notification is suppressed and the fallback path runs; API
		// 23 and later read the lock task state, older releases ask the boolean query.
		ActivityManager activityManager = (ActivityManager)
				AppContext.mContext.getSystemService(Context.ACTIVITY_SERVICE);
		if ( activityManager != null ) {
			if ( android.os.Build.VERSION.SDK_INT >=
					android.os.Build.VERSION_CODES.M ) {
				isInLockTaskMode = activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
			} else {
				isInLockTaskMode = activityManager.isInLockTaskMode();
			}
		}
		
		// ######################################################
		// get current notification state
		// ######################################################
		NotificationManagerCompat manager =
				NotificationManagerCompat.from(AppContext.mContext);
		if ( android.os.Build.VERSION.SDK_INT <
				android.os.Build.VERSION_CODES.O ) {
			// Before Oreo there are no system channels, so the app-wide importance decides, or the
			// notification's own priority when that importance is UNSPECIFIED. Example: importance
			// DEFAULT is below HIGH, so without forcing the result is not shown; with UNSPECIFIED
			// and priority HIGH it is shown.
			int importance = manager.getImportance();

			NotificationChannel channel =
					getNotificationChannel(notification.getNotificationChannelId());

			// Vibration needs importance of at least DEFAULT (or priority above MIN) and sound
			// needs DEFAULT (or priority at least DEFAULT); both come from the app channel
			// registered via addNotificationChannel and are null when no channel is registered.
			return new Triplet<Boolean, long[], Uri>(
					// check if the notification can be shown or not
					!(isInLockTaskMode ||
							!manager.areNotificationsEnabled() ||
							(!forceShowDisabledNotifications &&
									(importance != NotificationManager.IMPORTANCE_UNSPECIFIED
											? importance < NotificationManager.IMPORTANCE_HIGH
											: notification.getPriority() < NotificationCompat.PRIORITY_HIGH)
							)),
					// here we just check if the channel allows to vibrate at all ...
					// if so, we will return the channels vibrate pattern, that can be applied
					(
							importance != NotificationManager.IMPORTANCE_UNSPECIFIED ?
									importance >= NotificationManager.IMPORTANCE_DEFAULT :
									notification.getPriority() != NotificationCompat.PRIORITY_MIN
					) &&
							channel != null ? channel.getVibratePattern() : null,
					// check here if the channel has a sound to play at all ...
					(	importance != NotificationManager.IMPORTANCE_UNSPECIFIED ?
							importance >= NotificationManager.IMPORTANCE_DEFAULT :
							notification.getPriority() >= NotificationCompat.PRIORITY_DEFAULT)
							&& channel != null ?
							channel.getSoundUri(AppContext.mContext)
							: null);

		} else { // SDK_INT > 25
			// From Oreo the system channel holds the user's settings, so importance, vibration
			// pattern and sound are read from it instead of from the app map.
			boolean groupBlocked = false;
			NotificationManager notificationManager =
					(NotificationManager)AppContext.mContext.getSystemService(
							Context.NOTIFICATION_SERVICE);
			android.app.NotificationChannel channel =
					notificationManager.getNotificationChannel(
							notification.getNotificationChannelId());

			if ( channel != null ) {

				// check group settings (only Android PIE and higher)
				if ( android.os.Build.VERSION.SDK_INT >=
						android.os.Build.VERSION_CODES.P &&
						!TextUtils.isEmpty(channel.getGroup()) ) {
					// Channel groups can only be blocked from Android P on; a failed group lookup
					// is logged and counts as not blocked.
					try {
						NotificationChannelGroup cg =
								notificationManager.getNotificationChannelGroup(channel.getGroup());
						if (cg != null && cg.isBlocked())
							groupBlocked = true;
					} catch (Exception e) {
						Log.w(DEBUG_TAG, "Failed to ask for notification channel group", e);
					}
				}

				// Example: a channel the user lowered to LOW is not shown unless forced, yet its
				// vibration pattern is still returned because LOW is not NONE, while its sound is
				// dropped because LOW is below DEFAULT.
				int importance = channel.getImportance();
				return new Triplet<Boolean, long[], Uri>(
						!(isInLockTaskMode ||
								!manager.areNotificationsEnabled() ||
								groupBlocked ||
								(!forceShowDisabledNotifications &&
										importance < NotificationManager.IMPORTANCE_HIGH)),
						importance != NotificationManager.IMPORTANCE_NONE ?
								channel.getVibrationPattern() : null,
						importance >= NotificationManager.IMPORTANCE_DEFAULT ?
								channel.getSound() : null);
			}
		}

		// fallback! if there is no channel, then don't show anything!
		return new Triplet<Boolean, long[], Uri>(false, null, null);
	}

	/**
	 * Null and already registered listeners are ignored, so each listener is asked at most once
	 * per lookup.
	 */
	public void addNotificationActionListener(INotificationActionListener actionListener) {
		if (this.mNotificationActionListener != null && actionListener != null
				&& !this.mNotificationActionListener.contains(actionListener)) {
			this.mNotificationActionListener.add(actionListener);
		}
	}
	
	/**
	 * Returns true only if the listener was registered; always false after onDestroy.
	 */
	public boolean removeNotificationActionListener(INotificationActionListener actionListener) {
		if (this.mNotificationActionListener != null && actionListener != null) {
			return this.mNotificationActionListener.remove(actionListener);
		}
		
		return false;
	}
	
	/**
	 * Listeners are asked in registration order and the first non-null intent wins; null means no
	 * listener supplied one, as it also does after onDestroy.
	 */
	@Override
	public PendingIntent getDeleteIntent(int notificationId) {
		PendingIntent intent = null;		

		if (this.mNotificationActionListener != null) {
			for (INotificationActionListener listener : this.mNotificationActionListener) {
				if (listener != null) {
					intent = listener.getDeleteIntent(notificationId);
					// one action already catches the pending intent! -> don't ask for the others
					if (intent != null)
						return intent;
				}
			}
		}
		
		return intent;
	}
	
	/**
	 * Same first-non-null rule as getDeleteIntent; showNotification also uses this for the
	 * snackbar action.
	 */
	@Override
	public PendingIntent getNotificationTapAction(int notificationId) {
		PendingIntent intent = null;
		
		if (this.mNotificationActionListener != null) {
			for (INotificationActionListener listener : this.mNotificationActionListener) {
				if (listener != null) {
					intent = listener.getNotificationTapAction(notificationId);
					// one action already catches the pending intent! -> don't ask for the others
					if (intent != null)
						return intent;
				}
			}		
		}
		
		return intent;
	}

	/**
	 * Same first-non-null rule, keyed by both notification id and button id.
	 */
	@Override
	public PendingIntent getNotificationButtonAction(int notificationId, int buttonId) {
		PendingIntent intent = null;

		if (this.mNotificationActionListener != null) {
			for (INotificationActionListener listener : this.mNotificationActionListener) {
				if (listener != null) {
					intent = listener.getNotificationButtonAction(notificationId, buttonId);
					// one action already catches the pending intent! -> don't ask for the others
					if (intent != null)
						return intent;
				}
			}
		}

		return intent;
	}
	
	/**
	 * Only the first definition for a channel id is stored and created; a later one with the same
	 * id is skipped entirely, including the system channel, so changing a definition under a known
	 * id has no effect.
	 */
	public void addNotificationChannel(NotificationChannel notificationChannel) {
		if ( notificationChannel == null )
			return;
		
		// skip if there is no hashmap or the channel is already known
		if ( this.mNotificationChannels == null
				|| this.mNotificationChannels.containsKey(
				notificationChannel.getChannelId()) )
			return;
		
		// add to custom notification channel hashmap
		this.mNotificationChannels.put(
				notificationChannel.getChannelId(), 
				notificationChannel);
		
		// create OS notification channel (only on SDK_INT >= 26)
		if ( android.os.Build.VERSION.SDK_INT >= 
				android.os.Build.VERSION_CODES.O ) {
			// From Oreo the definition becomes a system channel; a null conversion leaves only the
			// map entry.
			android.app.NotificationChannel newChannel = 
					notificationChannel.toAppChannel(AppContext.mContext);
			if ( newChannel != null ) {
				NotificationManager notificationManager =
						(NotificationManager) AppContext.mContext.getSystemService(
								Context.NOTIFICATION_SERVICE);
				if ( notificationManager != null ) {
					// add notification channel group (if available)
					if ( notificationChannel.getGroup() != 0 ) {
						// The group string is the display name and, prefixed with the package name
						// and an underscore, the group id, e.g. package com.example and string
						// Sync give com.example_Sync; the group is created before the channel.
						String customNotificationChannelGroupString =
								AppContext.mContext.getString(
										notificationChannel.getGroup());
						notificationManager.createNotificationChannelGroup(
								new NotificationChannelGroup(
										AppContext.mContext.getPackageName() + "_" +
												customNotificationChannelGroupString, 
										customNotificationChannelGroupString));						
					}
					
					// add notification channel
					notificationManager.createNotificationChannel(newChannel);
				}
			}
		}
	}
	
	/**
	 * Returns null for an unknown id and after onDestroy.
	 */
	public NotificationChannel getNotificationChannel(String notificationChannelId) {
		if ( this.mNotificationChannels != null &&
				this.mNotificationChannels.containsKey(
						notificationChannelId) )
			return this.mNotificationChannels.get(
					notificationChannelId);
		
		return null;
	}

	/**
	 * Drops listeners, channel definitions and the instance; system channels already created stay
	 * registered with the OS.
	 */
	public static void onDestroy() {
		if ( sNotificationHandler != null ) {
			Log.i(DEBUG_TAG, 
					"destroying singleton handler to avoid keeping instance ...");
			
			if ( sNotificationHandler.mNotificationActionListener != null )
				sNotificationHandler.mNotificationActionListener = null;
			
			if ( sNotificationHandler.mNotificationChannels != null ) {
				sNotificationHandler.mNotificationChannels.clear();
				sNotificationHandler.mNotificationChannels = null;
			}
			
			sNotificationHandler = null;
		}
	}
}
