/*
 * Builds slide-show items from XML and rebuilds them from a parcel: writeToParcel writes the type
 * ordinal and the path, each subclass appends its own fields, and CREATOR uses the ordinal to pick
 * the subclass.
 */
package com.evberel.kiosk;

import android.os.Parcel;
import android.os.Parcelable;

import org.jdom2.Element;

/**
 * One item of a slide show: an image or a video file, given by its path.
 */
public abstract class AdvertisementSlideShowItem implements Parcelable {

	/**
	 * The ordinals serve as the parcel type tag, so writer and reader depend on this constant
	 * order.
	 */
	public enum AdvertisementSlideShowItemType {
		image,
		video
	}

	protected String mPath;

	protected AdvertisementSlideShowItem(String path) {
		mPath = path;
	}

	public abstract AdvertisementSlideShowItemType getType();

	public String getStringPath() {
		return mPath;
	}

	/**
	 * An "Image" or "Video" element; null for any other element.
	 */
	static AdvertisementSlideShowItem FromXmlElement(Element element) {
		// IntervalInSeconds defaults to 5; a non-numeric value throws NumberFormatException.
		if ("Image".equals(element.getName()))
			return new AdvertisementSlideShowImageItem(element.getAttributeValue("Path"),
					Long.parseLong(element.getAttributeValue("IntervalInSeconds", "5")));
		// Width and Height have no default, so a video element without them throws
		// NumberFormatException.
		if ("Video".equals(element.getName()))
			return new AdvertisementSlideShowVideoItem(element.getAttributeValue("Path"),
					Integer.parseInt(element.getAttributeValue("Width")),
					Integer.parseInt(element.getAttributeValue("Height")));
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AdvertisementSlideShowItem> CREATOR = new Parcelable.Creator<AdvertisementSlideShowItem>() {
		@Override
		public AdvertisementSlideShowItem createFromParcel(Parcel in) {
			AdvertisementSlideShowItemType type = AdvertisementSlideShowItemType.values()[in.readInt()];
			String path = in.readString();
			if (type == AdvertisementSlideShowItemType.image)
				return new AdvertisementSlideShowImageItem(path, in.readLong());
			// Any type other than image ends up here, reading width and then height in the order
			// the video item wrote them.
			return new AdvertisementSlideShowVideoItem(path, in.readInt(), in.readInt());
		}

		@Override
		public AdvertisementSlideShowItem[] newArray(int size) {
			return new AdvertisementSlideShowItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(getType().ordinal());
		out.writeString(mPath);
	}
}
