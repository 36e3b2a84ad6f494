/*
 * A slide-show image item that carries its display interval in seconds along with the path.
 */
package com.evberel.kiosk;

import android.os.Parcel;

/**
 * An image of a slide show, shown for mIntervalInSeconds.
 */
public class AdvertisementSlideShowImageItem extends AdvertisementSlideShowItem {

	public long mIntervalInSeconds;

	public AdvertisementSlideShowImageItem(String path, long intervalInSeconds) {
		super(path);
		mIntervalInSeconds = intervalInSeconds;
	}

	@Override
	public AdvertisementSlideShowItemType getType() {
		return AdvertisementSlideShowItemType.image;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Written after the base fields, where the base CREATOR reads it with readLong for image
		// items.
		out.writeLong(mIntervalInSeconds);
	}
}
