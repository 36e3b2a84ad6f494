/*
 * Wraps an accessory message (message id, SOPAccessoryType and payload bytes) so it can be
 * parceled, and turns the payload back into a typed accessory data object by switching on the
 * stored type. The constructors replace a null payload with an empty array, so later code never
 * sees null bytes from them. The Parcel constructor reads back what the base class's writeToParcel
 * wrote: message id, bytes, then the type value.
 */
package com.evberel.signonphone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.EncryptedSignaturePacketAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;

public class SOPAccessoryContent extends AbstractSOPLocalContent<SOPAccessoryType>
{
    /**
     * Android looks up a public static field with exactly this name to rebuild instances from a
     * Parcel, so it must not be renamed.
     */
    public static final Parcelable.Creator<SOPAccessoryContent> CREATOR = new Parcelable.Creator<SOPAccessoryContent>() {
        public SOPAccessoryContent createFromParcel(final Parcel in) {
            return new SOPAccessoryContent(in);
        }

        public SOPAccessoryContent[] newArray(int size) {
            return new SOPAccessoryContent[size];
        }
    };
    
    /**
     * Creates an instance of SOPAccessoryContent object.
     *  
     * @param msgId
     *        The messageId
     * @param type
     *        The accessory type
     * @param accessoryData
     *        The {@link AbstractAccessoryData} to wrap
     * @throws Throwable
     */
    public SOPAccessoryContent(final int msgId, final SOPAccessoryType type, final AbstractAccessoryData accessoryData) throws Throwable
    {
        // The payload is serialized right away through toBytes; anything it throws propagates out
        // of this constructor to the caller.
        super(msgId, type, (accessoryData != null) ? accessoryData.toBytes() : new byte[0]);
    }

    public SOPAccessoryContent(final int msgId, final SOPAccessoryType type, final byte[] pbytes)
    {
        super(msgId, type, (pbytes == null) ? new byte[0] : pbytes);
    }
    
    /**
     * This constructor creates a new {@link SOPAccessoryContent} instance from the given parcel. 
     * Called by the Parcelable mechanism.
     *  
     * @param in
     *        The parcel
     */
    protected SOPAccessoryContent(final Parcel in)
    {
        super(in);
        // The type comes last because writeToParcel writes it after the id and bytes, which the
        // super constructor has already consumed.
        mType = SOPAccessoryType.fromValue(in.readInt());
    }

    /**
     * Creates a {@link AbstractAccessoryData} instance wrapping the internal bytes.
     *  
     * @return
     */
    public AbstractAccessoryData toAccessoryData()
    {
        try
        {
            // Each recognised type picks the matching data class, which parses the same byte
            // array.
            switch (mType)
            {
                case DeviceInformationAccessoryData:
                    return new DeviceInformationAccessoryData(mBytes);
                case SignatureTaskAccessoryData:
                	return new SignatureTaskAccessoryData(mBytes);
                case ExchangeEncryptionPublicKeyAccessoryData:
                	return new ExchangeEncryptionPublicKeyAccessoryData(mBytes);
                case EncryptedSignaturePacketAccessoryData:
                	return new EncryptedSignaturePacketAccessoryData(mBytes);
                case ClickableAreaClickedAccessoryData:
                    return new ClickableAreaClickedAccessoryData(mBytes);
                // Types without a case here yield null rather than an exception.
                default:
                    break;
            }
        }
        catch (Throwable ex)
        {
            // A payload that a data class fails to parse is only logged as a warning, and the
            // method still returns null, so callers must check for null.
            SIGNificantLog.w(
                getClass().getName(),
                "Failed to get accessory data ...", ex);
        }
        
        return null;
    }
}
