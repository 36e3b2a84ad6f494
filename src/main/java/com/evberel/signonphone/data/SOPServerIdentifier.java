package com.evberel.signonphone.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbAccessory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A desktop the phone can connect to (LAN, Bluetooth or USB accessory), or a header row of the
 * Bluetooth list.
 * <p>
 * A LAN desktop announces itself with the text {@code <display name>:<tcp port>}, in a UDP
 * datagram or as its DNS-SD service name (where the service type, e.g. {@code ._sop._tcp}, is
 * appended and ignored), e.g. {@code Office PC:5043}. The host is the sender's address.
 */
public class SOPServerIdentifier implements Parcelable, Serializable, Comparable<SOPServerIdentifier>
{
	private static final long serialVersionUID = 5370262349315960841L;

	private static final Pattern sAnnouncement = Pattern.compile("^(.+):(\\d{1,5})$");
	private static final Pattern sServiceTypeSuffix = Pattern.compile("\\.?_sop\\._tcp\\.?$");

	public enum ServerIdentifierType
	{
		NotDefined, WLAN, BluetoothPaired, BluetoothFound, Accessory
	}

	public enum HeaderType
	{
		StartBluetooth, PairedDevice, FoundDevices
	}

	public HeaderType mHeaderType;
	public boolean mValidServiceIdentifier;
	public transient BluetoothDevice mBluetoothDevice;
	public transient UsbAccessory mAccessory;

	private ServerIdentifierType mType = ServerIdentifierType.NotDefined;
	private String mDisplayName;
	private String mHostName;
	private String mService;

	public static final Parcelable.Creator<SOPServerIdentifier> CREATOR = new Parcelable.Creator<SOPServerIdentifier>()
	{
		public SOPServerIdentifier createFromParcel(Parcel in)
		{
			return new SOPServerIdentifier(in);
		}

		public SOPServerIdentifier[] newArray(int size)
		{
			return new SOPServerIdentifier[size];
		}
	};

	/**
	 * A LAN desktop from its announcement text; mValidServiceIdentifier tells whether the text
	 * named a port.
	 */
	public SOPServerIdentifier(String hostAddress, String message)
	{
		mType = ServerIdentifierType.WLAN;
		mHostName = hostAddress;

		if (message != null)
		{
			Matcher matcher = sAnnouncement.matcher(sServiceTypeSuffix.matcher(message.trim()).replaceFirst(""));
			if (matcher.matches())
			{
				int port = Integer.parseInt(matcher.group(2));
				mDisplayName = matcher.group(1).trim();
				mService = String.valueOf(port);
				mValidServiceIdentifier = hostAddress != null && mDisplayName.length() > 0 && port > 0 && port <= 65535;
			}
		}
	}

	@SuppressLint("MissingPermission")
	public SOPServerIdentifier(BluetoothDevice device, boolean paired)
	{
		mType = paired ? ServerIdentifierType.BluetoothPaired : ServerIdentifierType.BluetoothFound;
		mBluetoothDevice = device;

		if (device != null)
		{
			mHostName = device.getAddress();
			try
			{
				mDisplayName = device.getName();
			}
			catch (SecurityException ignored)
			{
				// no Bluetooth connect permission: the address stands in for the name
			}
			if (mDisplayName == null)
				mDisplayName = mHostName;
			mValidServiceIdentifier = true;
		}
	}

	public SOPServerIdentifier(UsbAccessory accessory)
	{
		mType = ServerIdentifierType.Accessory;
		mAccessory = accessory;

		if (accessory != null)
		{
			mDisplayName = accessory.getModel();
			mHostName = accessory.getManufacturer();
			mService = accessory.getSerial();
			mValidServiceIdentifier = true;
		}
	}

	public SOPServerIdentifier(HeaderType headerType)
	{
		mHeaderType = headerType;
	}

	private SOPServerIdentifier(Parcel in)
	{
		int header = in.readInt();
		mHeaderType = header >= 0 ? HeaderType.values()[header] : null;
		mType = ServerIdentifierType.values()[in.readInt()];
		mValidServiceIdentifier = in.readInt() != 0;
		mDisplayName = in.readString();
		mHostName = in.readString();
		mService = in.readString();
		mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		mAccessory = in.readParcelable(UsbAccessory.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mHeaderType != null ? mHeaderType.ordinal() : -1);
		out.writeInt(mType.ordinal());
		out.writeInt(mValidServiceIdentifier ? 1 : 0);
		out.writeString(mDisplayName);
		out.writeString(mHostName);
		out.writeString(mService);
		out.writeParcelable(mBluetoothDevice, flags);
		out.writeParcelable(mAccessory, flags);
	}

	public ServerIdentifierType getType()
	{
		return mType;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	/**
	 * The desktop's address: IP address (LAN), device address (Bluetooth) or manufacturer
	 * (accessory).
	 */
	public String getHostName()
	{
		return mHostName;
	}

	/**
	 * The TCP port of a LAN desktop, as decimal text.
	 */
	public String getService()
	{
		return mService;
	}

	/**
	 * Header rows are equal by header type. A Bluetooth device is the same whether it is paired or
	 * only found, so Bluetooth identifiers are equal by device address.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof SOPServerIdentifier))
			return false;

		SOPServerIdentifier that = (SOPServerIdentifier) other;
		if (mHeaderType != null || that.mHeaderType != null)
			return mHeaderType == that.mHeaderType;
		if (isBluetooth() && that.isBluetooth())
			return Objects.equals(mHostName, that.mHostName);

		return mType == that.mType && Objects.equals(mHostName, that.mHostName)
				&& Objects.equals(mService, that.mService) && Objects.equals(mDisplayName, that.mDisplayName);
	}

	@Override
	public int hashCode()
	{
		if (mHeaderType != null)
			return mHeaderType.hashCode();
		if (isBluetooth())
			return Objects.hashCode(mHostName);

		return Objects.hash(mType, mHostName, mService, mDisplayName);
	}

	private boolean isBluetooth()
	{
		return mType == ServerIdentifierType.BluetoothPaired || mType == ServerIdentifierType.BluetoothFound;
	}

	/**
	 * Lists sort by display name, ignoring case.
	 */
	@Override
	public int compareTo(SOPServerIdentifier other)
	{
		String name = mDisplayName != null ? mDisplayName : "";
		String otherName = other.mDisplayName != null ? other.mDisplayName : "";
		return name.compareToIgnoreCase(otherName);
	}

	@Override
	public String toString()
	{
		return mType + " " + mDisplayName + " (" + mHostName + (mService != null ? ":" + mService : "") + ")";
	}
}
