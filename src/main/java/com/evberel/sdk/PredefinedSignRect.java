/*
 * Holds the values of one signature field, set in the constructor, exposed through getters and
 * never reassigned by any shown method. writeToParcel writes the fields in a fixed sequence, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same sequence. The
 * boolean travels as a single byte and the params as a nested Bundle.
 */
package com.evberel.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A signature field that the host app places on a PDF page when it creates an ad-hoc workstep
 * (StandaloneSdkManager.createAdhocWorkstep). Position and size are in PDF points; the params
 * bundle carries the signature parameters (e.g. "positioning").
 */
public class PredefinedSignRect implements Parcelable {

    private String mId;
    private int mPage;
    private int mDocRefNumber;
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private boolean mRequired;
    private Bundle mParamsBundle;

    public PredefinedSignRect(String id, int page, int docRefNumber, float x, float y, float width, float height,
                              boolean required, Bundle paramsBundle) {
        mId = id;
        mPage = page;
        mDocRefNumber = docRefNumber;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mRequired = required;
        mParamsBundle = paramsBundle;
    }

    /**
     * Reads must follow the order of writeToParcel; a field added on one side only would shift
     * every later value.
     */
    protected PredefinedSignRect(Parcel in) {
        mId = in.readString();
        mPage = in.readInt();
        mDocRefNumber = in.readInt();
        mX = in.readFloat();
        mY = in.readFloat();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        // Any non-zero byte reads as true, while writeToParcel writes only 1 or 0.
        mRequired = in.readByte() != 0;
        // The class loader is handed to the bundle so that any Parcelable values it holds can be
        // unmarshalled when they are read.
        mParamsBundle = in.readBundle(getClass().getClassLoader());
    }

    public String getId() {
        return mId;
    }

    public int getPage() {
        return mPage;
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Bundle getParamsBundle() {
        return mParamsBundle;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match PredefinedSignRect(Parcel).
        dest.writeString(mId);
        dest.writeInt(mPage);
        dest.writeInt(mDocRefNumber);
        dest.writeFloat(mX);
        dest.writeFloat(mY);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        dest.writeByte((byte) (mRequired ? 1 : 0));
        dest.writeBundle(mParamsBundle);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<PredefinedSignRect> CREATOR = new Creator<PredefinedSignRect>() {
        @Override
        public PredefinedSignRect createFromParcel(Parcel in) {
            return new PredefinedSignRect(in);
        }

        @Override
        public PredefinedSignRect[] newArray(int size) {
            return new PredefinedSignRect[size];
        }
    };
}
