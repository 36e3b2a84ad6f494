package com.evberel.kiosk;

import android.os.Parcel;

import org.jdom2.Element;

import java.util.ArrayList;

/**
 * A slide show: the items shown one after another in its frame, starting again after the last.
 */
public class AdvertisementSlideShow extends AdvertisementContent {

	private final ArrayList<AdvertisementSlideShowItem> mSlideShowItems = new ArrayList<>();

	/**
	 * A "SlideShow" element with the frame attributes and "Image"/"Video" children.
	 */
	static AdvertisementSlideShow FromXmlElement(Element element) {
		AdvertisementSlideShow slideShow = new AdvertisementSlideShow();
		slideShow.readXmlAttributes(element);
		for (Element child : element.getChildren()) {
			AdvertisementSlideShowItem item = AdvertisementSlideShowItem.FromXmlElement(child);
			if (item != null)
				slideShow.mSlideShowItems.add(item);
		}
		return slideShow;
	}

	static AdvertisementSlideShow FromParcel(Parcel in) {
		AdvertisementSlideShow slideShow = new AdvertisementSlideShow();
		slideShow.readFromParcel(in);
		in.readTypedList(slideShow.mSlideShowItems, AdvertisementSlideShowItem.CREATOR);
		return slideShow;
	}

	void writeSlideShowToParcel(Parcel out) {
		writeToParcel(out);
		out.writeTypedList(mSlideShowItems);
	}

	public ArrayList<AdvertisementSlideShowItem> getSlideShowItems() {
		return mSlideShowItems;
	}
}
