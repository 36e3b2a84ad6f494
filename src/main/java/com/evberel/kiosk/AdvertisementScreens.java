package com.evberel.kiosk;

import android.os.Parcel;
import android.os.Parcelable;

import org.jdom2.Element;

import java.util.ArrayList;

/**
 * The advertisement screens of kiosk mode, read from the "AdvertisementScreens" element of the
 * control XML (one "AdvertisementScreen" child per screen).
 */
public class AdvertisementScreens implements Parcelable {

	private final ArrayList<AdvertisementScreen> mScreens = new ArrayList<>();

	public AdvertisementScreens() {
	}

	/**
	 * Throws IllegalArgumentException for a missing element; a malformed screen throws too.
	 */
	public static AdvertisementScreens FromXmlElement(Element element) {
		if (element == null)
			throw new IllegalArgumentException("No AdvertisementScreens element!");

		AdvertisementScreens screens = new AdvertisementScreens();
		for (Element child : element.getChildren("AdvertisementScreen"))
			screens.mScreens.add(AdvertisementScreen.FromXmlElement(child));
		return screens;
	}

	/**
	 * The screen marked as default, else the first one; null without screens.
	 */
	public AdvertisementScreen getDefault() {
		for (AdvertisementScreen screen : mScreens) {
			if (screen.mIsDefault)
				return screen;
		}
		return mScreens.isEmpty() ? null : mScreens.get(0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(mScreens);
	}

	public static final Parcelable.Creator<AdvertisementScreens> CREATOR = new Parcelable.Creator<AdvertisementScreens>() {
		@Override
		public AdvertisementScreens createFromParcel(Parcel in) {
			AdvertisementScreens screens = new AdvertisementScreens();
			in.readTypedList(screens.mScreens, AdvertisementScreen.CREATOR);
			return screens;
		}

		@Override
		public AdvertisementScreens[] newArray(int size) {
			return new AdvertisementScreens[size];
		}
	};
}
