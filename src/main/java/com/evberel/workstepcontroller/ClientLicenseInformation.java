/*
 * Holds the server's license state, read from a LicenseInformation element, and passes it between
 * Android components as a Parcelable. FromXmlElement sets both flags through
 * ClientAction.parseFlag. The Parcel constructor and writeToParcel store the flags as two ints in
 * the same order, and CREATOR uses that order to rebuild the object.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * License state of the server as reported by GetClientLicenseInformation_v1 (LicenseInformation
 * element with IsLicensed and IsDemoLicense).
 */
public class ClientLicenseInformation implements Serializable, Parcelable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlNameIsLicensed = "IsLicensed";
	public static final String XmlNameIsDemoLicense = "IsDemoLicense";

	private boolean mLicensed;
	private boolean mDemoLicense;

	public ClientLicenseInformation()
	{
	}

	/**
	 * A missing element or missing value counts as not licensed and not a demo license.
	 */
	public static ClientLicenseInformation FromXmlElement(Element element)
	{
		ClientLicenseInformation info = new ClientLicenseInformation();
		if (element != null)
		{
			// Child texts are trimmed and parsed as flags, so "1" or "TRUE" sets a flag, and any
			// other text, such as "yes", or a missing child clears it.
			info.mLicensed = ClientAction.parseFlag(element.getChildTextTrim(XmlNameIsLicensed));
			info.mDemoLicense = ClientAction.parseFlag(element.getChildTextTrim(XmlNameIsDemoLicense));
		}
		return info;
	}

	public boolean isLicensed()
	{
		return mLicensed;
	}

	public void setLicensed(boolean licensed)
	{
		mLicensed = licensed;
	}

	public boolean isDemoLicense()
	{
		return mDemoLicense;
	}

	public void setDemoLicense(boolean demoLicense)
	{
		mDemoLicense = demoLicense;
	}

	/**
	 * Must read the ints in the order writeToParcel writes them: licensed first, then demo.
	 */
	protected ClientLicenseInformation(Parcel in)
	{
		mLicensed = in.readInt() != 0;
		mDemoLicense = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mLicensed ? 1 : 0);
		dest.writeInt(mDemoLicense ? 1 : 0);
	}

	@Override
	public int describeContents()
	{
		// Zero, because the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Required by the Parcelable contract: Android calls createFromParcel to rebuild an instance
	 * and newArray to create typed arrays of them.
	 */
	public static final Creator<ClientLicenseInformation> CREATOR = new Creator<ClientLicenseInformation>()
	{
		@Override
		public ClientLicenseInformation createFromParcel(Parcel in)
		{
			return new ClientLicenseInformation(in);
		}

		@Override
		public ClientLicenseInformation[] newArray(int size)
		{
			return new ClientLicenseInformation[size];
		}
	};
}
