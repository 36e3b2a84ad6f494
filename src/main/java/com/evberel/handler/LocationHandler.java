package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;

/**
 * The location that is stored with a signature: updates from the enabled providers go to
 * sLocationListener while location use is switched on in the settings (or a signature needs it)
 * and a location permission is granted.
 */
public class LocationHandler {

	/** Holds the best location so far; read when a signature is stored. */
	public static final MyLocationListener sLocationListener = new MyLocationListener();

	private static final long MIN_UPDATE_TIME_MS = 30 * 1000;
	private static final float MIN_UPDATE_DISTANCE_M = 10;
	/** A fix older than this counts as outdated against a newer one. */
	private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000;

	private static boolean sUpdatesRunning = false;
	/** Set when a signature needs the location whatever the setting says. */
	private static boolean sUseGPSHeavily = false;

	private static LocationManager getLocationManager() {
		if (AppContext.mContext == null)
			return null;
		return (LocationManager) AppContext.mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private static boolean isLocationUsed() {
		return sUseGPSHeavily || AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location),
				AppContext.mResources.getBoolean(R.bool.pref_default_location_use));
	}

	/** True when GPS or the network provider is switched on. */
	public static boolean isLocationEnabled() {
		LocationManager locationManager = getLocationManager();
		if (locationManager == null)
			return false;

		try {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("MissingPermission")
	public static void startLocationUpdates() {
		if (sUpdatesRunning || !isLocationUsed())
			return;

		if (!PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted()) {
			SIGNificantLog.d("LocationHandler, startLocationUpdates, no location permission granted.");
			return;
		}

		LocationManager locationManager = getLocationManager();
		if (locationManager == null)
			return;

		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (!locationManager.isProviderEnabled(provider))
					continue;

				Location lastKnown = locationManager.getLastKnownLocation(provider);
				if (lastKnown != null)
					sLocationListener.setLocation(lastKnown);

				locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, sLocationListener);
				sUpdatesRunning = true;
			} catch (SecurityException | IllegalArgumentException e) {
				SIGNificantLog.d("LocationHandler, startLocationUpdates, provider " + provider + ": " + e.getLocalizedMessage());
			}
		}
	}

	private static void stopLocationUpdates() {
		LocationManager locationManager = getLocationManager();
		if (locationManager != null)
			locationManager.removeUpdates(sLocationListener);
		sUpdatesRunning = false;
	}

	public static void onResume() {
		startLocationUpdates();
	}

	public static void onPause() {
		stopLocationUpdates();
	}

	public static void onStop() {
		stopLocationUpdates();
	}

	public static void onDestroy() {
		stopLocationUpdates();
		sLocationListener.resetLocation();
		sUseGPSHeavily = false;
	}

	/**
	 * Asks for the location permission (and with requestStorage the storage permission) when the
	 * location is to be used; useGPSHeavily uses it whatever the setting says.
	 */
	public static void handleLocationAndStoragePermissions(boolean useGPSHeavily, boolean requestStorage) {
		sUseGPSHeavily = useGPSHeavily;

		if (AppContext.mCurrentActivity == null)
			return;

		if (isLocationUsed() && !PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted())
			PermissionsHandler.sharedInstance().requestFineLocationPermission(AppContext.mCurrentActivity, requestStorage);
		else if (requestStorage)
			PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mCurrentActivity);
		else
			handleLocationPermission(true);
	}

	/**
	 * permissionGranted tells that the location permission was just granted; otherwise it is
	 * asked for when missing. With the permission but location services off, the signature
	 * capture screen asks to switch them on (unless the user chose not to be asked again).
	 */
	public static void handleLocationPermission(boolean permissionGranted) {
		if (!isLocationUsed() || AppContext.mCurrentActivity == null)
			return;

		if (!permissionGranted && !PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted()) {
			PermissionsHandler.sharedInstance().requestFineLocationPermission(AppContext.mCurrentActivity);
			return;
		}

		boolean ask4Location = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ask_4_location), true);
		if (!isLocationEnabled() && ask4Location && AppContext.mCurrentActivity instanceof CaptureSignature)
			AppContext.mCurrentActivity.showDialog(CaptureSignature.DIALOG_ENABLE_LOCATION);
	}

	/** Opens the system's location settings. */
	public static void enableLocationSettings() {
		Context context = AppContext.mCurrentActivity != null ? AppContext.mCurrentActivity : AppContext.mContext;
		if (context == null)
			return;

		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (AppContext.mCurrentActivity == null)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			SIGNificantLog.d("LocationHandler, enableLocationSettings, no settings screen: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Chooses between a new location and the current best one: the newer one when the time gap
	 * is large, otherwise the more accurate one, and a newer one of equal accuracy (or from the
	 * same provider and not much worse).
	 */
	public static Location getBetterLocation(Location location, Location currentBestLocation) {
		if (location == null)
			return currentBestLocation;
		if (currentBestLocation == null)
			return location;

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > SIGNIFICANTLY_NEWER_MS)
			return location;
		if (timeDelta < -SIGNIFICANTLY_NEWER_MS)
			return currentBestLocation;

		boolean isNewer = timeDelta > 0;
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		if (isMoreAccurate)
			return location;
		if (isNewer && !isLessAccurate)
			return location;
		if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return location;
		return currentBestLocation;
	}
}
