package com.evberel.signonphone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.signonphone.SOPMethodType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Method-side content typed by SOPMethodType.
 */
public class SOPLocalContent extends AbstractSOPLocalContent<SOPMethodType> {

    private static final long serialVersionUID = -1049241584891860054L;

    public static final Parcelable.Creator<SOPLocalContent> CREATOR = new Parcelable.Creator<SOPLocalContent>() {
        public SOPLocalContent createFromParcel(final Parcel in) {
            return new SOPLocalContent(in);
        }

        public SOPLocalContent[] newArray(int size) {
            return new SOPLocalContent[size];
        }
    };

    public SOPLocalContent(final int msgId, final SOPMethodType type,
                           final byte[] bytes) {
        super(msgId, type, bytes);
    }

    public SOPLocalContent(final int msgId, final int type,
                           final byte[] bytes) {
        // Maps the int with the same fromValue the parcel constructor uses for the type written by
        // writeToParcel.
        super(msgId, SOPMethodType.fromValue(type), bytes);
    }

    /**
     * This constructor creates a new {@link SOPLocalContent} instance from the
     * given parcel. This constructor is called by the Parcelable mechanism
     *
     * @param in The parcel that wraps the data of the {@link SOPLocalContent}
     *           instance
     */
    private SOPLocalContent(final Parcel in) {
        super(in);
        // The type is read after super(in) because writeToParcel writes it last.
        mType = SOPMethodType.fromValue(in.readInt());
    }

    /**
     * Java serialization stores the type by enum constant name and restores it with valueOf.
     * Renaming a constant makes older data fail to load with IllegalArgumentException.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        o.writeInt(mMsgId);
        o.writeObject(mType.toString());
        o.write(mBytes);
    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        mMsgId = o.readInt();
        mType = SOPMethodType.valueOf((String) o.readObject());
        // No length is written, so the payload is the rest of this object's data.
        mBytes = FileHandler.inputStreamToByteArray(o);
    }
}
