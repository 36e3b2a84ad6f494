package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One pen sample of a signature: position, pressure and time, plus z, azimuth, elevation and pen
 * rotation for devices that report them. The position and pressure are kept as floats as they
 * are captured on screen; the integer getters round them for packing.
 */
public class Packet implements Parcelable, Serializable {

	private static final long serialVersionUID = -5719873427795024163L;

	public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
		public Packet createFromParcel(Parcel in) {
			return new Packet(in);
		}

		public Packet[] newArray(int size) {
			return new Packet[size];
		}
	};

	private float x;

	private float y;

	private float pressure;

	/** Time stamp in milliseconds. */
	private int time;

	private short z;

	private short azimuth;

	private byte elevationAngle;

	private short penRotation;

	public Packet(Packet other) {
		this.x = other.x;
		this.y = other.y;
		this.pressure = other.pressure;
		this.time = other.time;
		this.z = other.z;
		this.azimuth = other.azimuth;
		this.elevationAngle = other.elevationAngle;
		this.penRotation = other.penRotation;
	}

	/**
	 * A sample captured on screen; the time is the event time in milliseconds.
	 */
	public Packet(float x, float y, float pressure, long time) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
		this.time = (int) time;
	}

	/**
	 * A sample with all channels, as unpacked from packed signature data.
	 */
	public Packet(int x, int y, short z, short pressure, int time, short azimuth, byte elevationAngle, short penRotation) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.pressure = pressure;
		this.time = time;
		this.azimuth = azimuth;
		this.elevationAngle = elevationAngle;
		this.penRotation = penRotation;
	}

	public Packet(Parcel in) {
		x = in.readFloat();
		y = in.readFloat();
		pressure = in.readFloat();
		time = in.readInt();
		z = (short) in.readInt();
		azimuth = (short) in.readInt();
		elevationAngle = in.readByte();
		penRotation = (short) in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeFloat(pressure);
		dest.writeInt(time);
		dest.writeInt(z);
		dest.writeInt(azimuth);
		dest.writeByte(elevationAngle);
		dest.writeInt(penRotation);
	}

	public int getX() {
		return Math.round(x);
	}

	public int getY() {
		return Math.round(y);
	}

	public void setY(int y) {
		this.y = y;
	}

	public float getXF() {
		return x;
	}

	public void setXF(float x) {
		this.x = x;
	}

	public float getYF() {
		return y;
	}

	public void setYF(float y) {
		this.y = y;
	}

	public short getPressure() {
		return (short) Math.round(pressure);
	}

	public float getPressureF() {
		return pressure;
	}

	public int getTime() {
		return time;
	}

	public short getZ() {
		return z;
	}

	public short getAzimuth() {
		return azimuth;
	}

	public byte getElevationAngle() {
		return elevationAngle;
	}

	public short getPenRotation() {
		return penRotation;
	}
}
