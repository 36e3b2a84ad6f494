/*
 * Describes the bounding box of a signature as an origin point plus a width and height, with the
 * origin at the bottom edge and top lying height above it. fromSignaturePackets derives the box
 * from pen samples. The box can then travel in three forms: Java serialization, Android parcels,
 * and a flat list of four signed 32-bit values through serializeTo and deserializeFrom. Each
 * writer and its reader must keep the same field order: x, y, then size.
 */
package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Helper class which denotes an area of a signature.
 */
public class SignatureArea extends SerializableObjectList implements
        Parcelable, Serializable
{
    private static final long serialVersionUID = 1455266976574873752L;
    /**
     * Kept out of default serialization and written by hand as two ints in writeObject and
     * readObject, so the Point itself is never handed to the object stream.
     */
    private transient Point _location;
    private Dimension _size;

    public SignatureArea()
    {
        _location = new Point(0, 0);
        _size = new Dimension(0, 0);
    }

    public SignatureArea(Point location, Dimension size)
    {
        _location = location;
        _size = size;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.defaultWriteObject();
        // Write/save additional fields
        oos.writeInt(_location.x);
        oos.writeInt(_location.y);
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        // In the Point constructor that follows, the two readInt calls run left to right, so x is
        // read before y, matching the order writeObject uses.
        ois.defaultReadObject();
        // Read/initialize additional fields
        _location = new Point(ois.readInt(), ois.readInt());
    }

    public int getBottom()
    {
        return _location.y;
    }

    public int getHeight()
    {
        return _size.getHeight();
    }

    public int getLeft()
    {
        return _location.x;
    }

    public Point getLocation()
    {
        return _location;
    }

    /**
     * Updates the location of the signature area.
     * @param value The new location
     */
    public void setLocation(Point value)
    {
        _location = value;
    }

    public int getRight()
    {
        return _location.x + _size.getWidth();
    }

    public Dimension getSize()
    {
        return _size;
    }

    /**
     * Updates the size of the signature area.
     * @param value The new size.
     */
    public void setSize(Dimension value)
    {
        _size = value;
    }

    /**
     * Top lies above bottom by the height: location (10, 5) with height 15 gives top 20 and bottom
     * 5.
     */
    public int getTop()
    {
        return _location.y + _size.getHeight();
    }

    public int getWidth()
    {
        return _size.getWidth();
    }

    /**
     * Creates a signature area for the given signature packets.
     * @param packets The packets of the signature where the area is to
     *                be calculated for
     * @return The according signature area
     */
    public static SignatureArea fromSignaturePackets(Packet[] packets)
    {
        // Each bound starts at the opposite extreme so the first counted packet replaces all four;
        // top starts low and bottom high because top is the largest y.
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MIN_VALUE;
        int bottom = Integer.MAX_VALUE;
        for (int i = 0; i < packets.length; i++)
        {
            // Only packets with positive pressure count, so samples with zero pressure never widen
            // the box.
            if (packets[i].getPressure() > 0)
            {
                left = Math.min(left, packets[i].getX());
                right = Math.max(right, packets[i].getX());
                top = Math.max(top, packets[i].getY());
                bottom = Math.min(bottom, packets[i].getY());
            }
        }

        // Still true only when no packet had positive pressure, including an empty array, and then
        // an empty area at (0, 0) with zero size is returned.
        if (left > right)
        {
            return new SignatureArea();
        }

        // For pressed points (10, 20) and (30, 5) this yields location (10, 5) and size 20 by 15.
        return new SignatureArea(new Point(left, bottom),
                new Dimension(right - left, top - bottom));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public SignatureArea(Parcel in)
    {
        _location = new Point(in.readInt(), in.readInt());
        _size = in.readParcelable(Dimension.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_location.x);
        dest.writeInt(_location.y);
        dest.writeParcelable(_size, flags);
    }

    public static final Parcelable.Creator<SignatureArea> CREATOR =
            new Parcelable.Creator<SignatureArea>()
            {
                @Override
                public SignatureArea createFromParcel(Parcel source)
                {
                    return new SignatureArea(source);
                }

                @Override
                public SignatureArea[] newArray(int size)
                {
                    return new SignatureArea[size];
                }
            };

    @Override
    public void serializeTo(ArrayList<DataType> dataList)
    {
        // A null location or size is written as zeros, so the list always gets exactly four
        // entries, which deserializeFrom relies on.
        dataList.add(new SignedInt32DataType(_location != null ?
                _location.x : 0));
        dataList.add(new SignedInt32DataType(_location != null ?
                _location.y : 0));
        dataList.add(new SignedInt32DataType(_size != null ?
                _size.getWidth() : 0));
        dataList.add(new SignedInt32DataType(_size != null ?
                _size.getHeight() : 0));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> dataList,
                                  int startIndex)
    {
        // Consumes four entries from startIndex as x, y, width and height, each expected to hold
        // an Integer, and returns the index just past them; startIndex 3 reads entries 3 to 6 and
        // returns 7.
        int nextIndex = startIndex + 1;
        _location = new Point(((Integer) dataList.get(startIndex).getValue()),
                ((Integer) dataList.get(nextIndex).getValue()));
        startIndex = nextIndex + 1;
        nextIndex = startIndex + 1;
        _size = new Dimension(((Integer) dataList.get(startIndex).getValue()),
                ((Integer) dataList.get(nextIndex).getValue()));
        return nextIndex + 1;
    }
}
