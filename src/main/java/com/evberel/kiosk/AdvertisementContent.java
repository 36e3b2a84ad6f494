package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;

import org.jdom2.Element;

/**
 * The frame of an advertisement on the screen: position, size and background colour, in pixels.
 * A negative X or Y centres the content in that direction.
 */
public class AdvertisementContent {

	private int mX = -1;
	private int mY = -1;
	private int mWidth;
	private int mHeight;
	private int mBackColor = Color.BLACK;

	protected AdvertisementContent() {
	}

	/**
	 * Reads the attributes X, Y, Width, Height and BackColor (a colour such as "#FF000000").
	 */
	protected void readXmlAttributes(Element element) {
		mX = Integer.parseInt(element.getAttributeValue("X", "-1"));
		mY = Integer.parseInt(element.getAttributeValue("Y", "-1"));
		mWidth = Integer.parseInt(element.getAttributeValue("Width"));
		mHeight = Integer.parseInt(element.getAttributeValue("Height"));
		String backColor = element.getAttributeValue("BackColor");
		if (backColor != null)
			mBackColor = Color.parseColor(backColor);
	}

	protected void readFromParcel(Parcel in) {
		mX = in.readInt();
		mY = in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mBackColor = in.readInt();
	}

	protected void writeToParcel(Parcel out) {
		out.writeInt(mX);
		out.writeInt(mY);
		out.writeInt(mWidth);
		out.writeInt(mHeight);
		out.writeInt(mBackColor);
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getBackColor() {
		return mBackColor;
	}
}
