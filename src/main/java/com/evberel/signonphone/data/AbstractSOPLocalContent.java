package com.evberel.signonphone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.signonphone.ISOPType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base for a message id, a type and a raw byte payload. The subclass fixes the type family and
 * restores mType from the parcel itself.
 */
public abstract class AbstractSOPLocalContent<TType extends ISOPType> implements Parcelable, Serializable
{
    private static final long serialVersionUID = -1049241584891860053L;

    protected int    mMsgId;
    protected TType  mType;
    protected byte[] mBytes;

    
    /**
     * Creates an instance of SOPLocalContent.
     * 
     * @param msgId
     *        The messageId.
     * @param type
     *        The {@link ISOPType} which determines if it's a accessory or method
     * @param bytes
     *        The data bytes which can be transformed into {@link AbstractAccessoryData} or
     *        {@link AbstractMethodData}
     */
    protected AbstractSOPLocalContent(final int msgId, final TType type, final byte[] bytes)
    {
        mMsgId = msgId;
        mType  = type;
        mBytes = bytes;
    }
    
    /**
     * This constructor creates a new {@link SOPLocalContent} instance from the given parcel. This
     * constructor is called by the Parcelable mechanism
     * 
     * @param in
     *        The parcel that wraps the data of the {@link AbstractSOPLocalContent} instance
     */
    protected AbstractSOPLocalContent(final Parcel in)
    {
        // Reads in the order writeToParcel writes: message id, then bytes. The type int is written
        // last and left in the parcel for the subclass constructor, which maps it with its own
        // fromValue.
        mMsgId = in.readInt();
        mBytes = in.createByteArray();
    }

    /**
     * 
     * @return The messageId
     */
    public int getMsgId()
    {
        return mMsgId;
    }

    /**
     * Sets the messageId
     * 
     * @param msgId
     */
    public void setMsgId(int msgId)
    {
        mMsgId = msgId;
    }

    /**
     * 
     * @return The {@link TType} of the {@link AbstractSOPLocalContent}
     */
    public TType getType()
    {
        return mType;
    }

    /**
     * Sets a new {@link TType} to the {@link AbstractSOPLocalContent}
     * 
     * @param type
     */
    public void setType(TType type)
    {
        mType = type;
    }

    /**
     * 
     * @return The bytes of the {@link AbstractSOPLocalContent}
     */
    public byte[] getBytes()
    {
        return mBytes;
    }

    /**
     * Sets the bytes of the {@link AbstractSOPLocalContent}
     * 
     * @param bytes
     */
    public void setBytes(byte[] bytes)
    {
        mBytes = bytes;
    }

    public int describeContents()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel out, int flags)
    {
        // This field order is the parcel format that the parcel constructors depend on. The type
        // goes last so subclasses can read it after super(in). A null mType throws here.
        out.writeInt(mMsgId);
        out.writeByteArray(mBytes);
        out.writeInt(mType.getValue());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Arrays.toString prints every byte, so the output grows with the payload.
        return "SOPLocalContent => mMsgId: " + mMsgId + " Type: " + mType + " mBytes: " + Arrays.toString(mBytes);
    }
}
