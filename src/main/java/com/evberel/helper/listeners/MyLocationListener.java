package com.evberel.helper.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.evberel.handler.LocationHandler;

/**
 * Keeps the best location received so far and caches its coordinates. All getters return null
 * until a location is held.
 */
public class MyLocationListener implements LocationListener
{
	private Double mLatitude = null;
	private Double mLongitude = null;
	private Double mAccuracy = null;
	private Location mLastKnownLocation = null;

	@Override
	public void onLocationChanged(Location loc)
	{
		setLocation(loc);
	}
	
	public Double getLatitude()
	{
		return mLatitude;
	}

	public Double getLongitude()
	{
		return mLongitude;
	}

	public Double getAccuracy()
	{
		return mAccuracy;
	}
	
	/**
	 * Returns all getters to null until the next location arrives.
	 */
	public void resetLocation()
	{
		mLastKnownLocation = null;
		mLatitude = null;
		mLongitude = null;
		mAccuracy = null;
	}
	
	public void setLocation(Location location)
	{
		// LocationHandler chooses between the new fix and the one already stored.
		mLastKnownLocation = LocationHandler.getBetterLocation(location, mLastKnownLocation);

		// Coordinates are copied only while a location is held. Otherwise the previous values
		// stay.
		if (mLastKnownLocation != null)
		{
			mLatitude = mLastKnownLocation.getLatitude();
			mLongitude = mLastKnownLocation.getLongitude();
			// Location reports accuracy as a float, so it is widened here to fit the Double field.
			mAccuracy = (double)mLastKnownLocation.getAccuracy();
		}
	}
	
	public Location getLocation()
	{
		return this.mLastKnownLocation;
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Provider is out of service or disabled. Could present a toast or dialog here
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// Provider was enabled by user. Could present a toast or dialog here
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Provider status changed (eg. GPS satellites count)
		// Do nothing
	}
}
