package com.evberel.kiosk;

import android.graphics.Rect;
import android.os.Parcel;

/**
 * A video of a slide show, played to its end in the given size.
 */
public class AdvertisementSlideShowVideoItem extends AdvertisementSlideShowItem {

	private final int mWidth;
	private final int mHeight;

	public AdvertisementSlideShowVideoItem(String path, int width, int height) {
		super(path);
		mWidth = width;
		mHeight = height;
	}

	@Override
	public AdvertisementSlideShowItemType getType() {
		return AdvertisementSlideShowItemType.video;
	}

	public Rect getSize() {
		return new Rect(0, 0, mWidth, mHeight);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(mWidth);
		out.writeInt(mHeight);
	}
}
