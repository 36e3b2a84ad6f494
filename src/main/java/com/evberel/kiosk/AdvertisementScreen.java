package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.jdom2.Element;

/**
 * One advertisement screen of kiosk mode: a background colour and a slide show. Read from an
 * "AdvertisementScreen" element:
 * <pre>
 * &lt;AdvertisementScreen Name="..." Default="true" BackColor="#FF000000"&gt;
 *   &lt;SlideShow X="-1" Y="-1" Width="800" Height="600" BackColor="#FF000000"&gt;
 *     &lt;Image Path="/path/image.png" IntervalInSeconds="5"/&gt;
 *     &lt;Video Path="/path/video.mp4" Width="640" Height="360"/&gt;
 *   &lt;/SlideShow&gt;
 * &lt;/AdvertisementScreen&gt;
 * </pre>
 */
public class AdvertisementScreen implements Parcelable {

	String mName;
	boolean mIsDefault;
	public int mBackColor = Color.BLACK;
	private AdvertisementSlideShow mAdvertisementSlideShow;

	private AdvertisementScreen() {
	}

	static AdvertisementScreen FromXmlElement(Element element) {
		AdvertisementScreen screen = new AdvertisementScreen();
		screen.mName = element.getAttributeValue("Name");
		screen.mIsDefault = Boolean.parseBoolean(element.getAttributeValue("Default", "false"));
		String backColor = element.getAttributeValue("BackColor");
		if (backColor != null)
			screen.mBackColor = Color.parseColor(backColor);
		Element slideShow = element.getChild("SlideShow");
		if (slideShow != null)
			screen.mAdvertisementSlideShow = AdvertisementSlideShow.FromXmlElement(slideShow);
		return screen;
	}

	/**
	 * True when the screen has a slide show with at least one item.
	 */
	public boolean containsAnyAdvertisementSlideShow() {
		return mAdvertisementSlideShow != null && !mAdvertisementSlideShow.getSlideShowItems().isEmpty();
	}

	public AdvertisementSlideShow getAdvertisementSlideShow() {
		return mAdvertisementSlideShow;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeInt(mIsDefault ? 1 : 0);
		out.writeInt(mBackColor);
		out.writeInt(mAdvertisementSlideShow != null ? 1 : 0);
		if (mAdvertisementSlideShow != null)
			mAdvertisementSlideShow.writeSlideShowToParcel(out);
	}

	public static final Parcelable.Creator<AdvertisementScreen> CREATOR = new Parcelable.Creator<AdvertisementScreen>() {
		@Override
		public AdvertisementScreen createFromParcel(Parcel in) {
			AdvertisementScreen screen = new AdvertisementScreen();
			screen.mName = in.readString();
			screen.mIsDefault = in.readInt() != 0;
			screen.mBackColor = in.readInt();
			if (in.readInt() != 0)
				screen.mAdvertisementSlideShow = AdvertisementSlideShow.FromParcel(in);
			return screen;
		}

		@Override
		public AdvertisementScreen[] newArray(int size) {
			return new AdvertisementScreen[size];
		}
	};
}
