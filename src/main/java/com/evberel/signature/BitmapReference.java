/*
 * Holds the data for one bitmap file tied to a document id: the file path, a thumbnail path
 * derived from it, a DPI value and two flags. It can be carried across Android parcels and Java
 * serialization. The thumbnail path is rebuilt whenever the file path is set, and is also built on
 * first request if it is still null.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Calculate;

import java.io.Serializable;
import java.util.Vector;

public class BitmapReference implements Parcelable, Serializable {
    public static final Parcelable.Creator<BitmapReference> CREATOR = new Parcelable.Creator<BitmapReference>() {
        @Override
        public BitmapReference createFromParcel(Parcel in) {
            return new BitmapReference(in);
        }

        @Override
        public BitmapReference[] newArray(int size) {
            return new BitmapReference[size];
        }
    };

    private static final long serialVersionUID = 5764067790355596696L;
    private String mDocId;
    private boolean mCached2Disk;
    private String mPath2File;
    private String mPath2Thumbnail;
    private boolean mForceReload;
    /**
     * Stays -1 unless a DPI is passed to the constructor or set later; getPointsFactor hands it to
     * Calculate unchanged, even when it is still -1.
     */
    private float mDPI = -1;

    public BitmapReference() {
        mCached2Disk = false;
        mForceReload = false;
        mDPI = -1;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The array must have two
     * slots to match the two flags written there, or every later read would be shifted.
     */
    public BitmapReference(Parcel in) {
        mDocId = in.readString();
        boolean readBoolArray[] = new boolean[2];
        in.readBooleanArray(readBoolArray);
        mCached2Disk = readBoolArray[0];
        mForceReload = readBoolArray[1];
        mPath2File = in.readString();
        mPath2Thumbnail = in.readString();
        mDPI = in.readFloat();
    }

    public BitmapReference(String docId, float dpi) {
        mDocId = docId;
        mCached2Disk = false;
        mForceReload = false;
        mDPI = dpi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDocId);
        out.writeBooleanArray(new boolean[]{mCached2Disk, mForceReload});
        out.writeString(mPath2File);
        out.writeString(mPath2Thumbnail);
        out.writeFloat(mDPI);
    }

    /**
     * Returns null, not an empty vector, for a null or empty array. An element that is not a
     * BitmapReference throws ClassCastException at the cast.
     */
    public static Vector<BitmapReference> convertParcelableArray2Vector(Parcelable[] references) {
        if (references != null && references.length > 0) {
            Vector<BitmapReference> res = new Vector<BitmapReference>();
            for (Parcelable p : references) {
                res.add((BitmapReference) p);
            }
            return res;
        } else
            return null;
    }
    public String getDocId() {
        return mDocId;
    }
    public void setDocId(String docId) {
        mDocId = docId;
    }
    public boolean hasValidDocId() {
        // Only an id longer than 10 characters counts: an 11-character id passes, and a null id
        // returns false without throwing.
        return mDocId != null && mDocId.length() > 10;
    }
    public boolean isCached2Disk() {
        return mCached2Disk;
    }
    public void setCached2Disk(boolean cached2Disk) {
        mCached2Disk = cached2Disk;
    }
    public String getPath2File() {
        return mPath2File;
    }
    public void setPath2File(String path2File) {
        mPath2File = path2File;

        // Any thumbnail path set earlier is replaced by one derived from the new file path.
        setPath2Thumbnail();
    }
    public String getPath2Thumbnail() {
        if (mPath2Thumbnail == null)
            setPath2Thumbnail();

        return mPath2Thumbnail;
    }
    public void setPath2Thumbnail(String path2Thumbnail) {
        mPath2Thumbnail = path2Thumbnail;
    }
    public void setPath2Thumbnail() {
        if (mPath2File == null)
            return;

        // The text before the first '.jpg' becomes the base. '/x/doc.jpg' gives
        // '/x/doc_thumbnail.jpg', but a path with no '.jpg' stays whole, so '/x/doc.png' gives
        // '/x/doc.png_thumbnail.jpg'.
        String[] split = mPath2File.split("\\.jpg");
        if (split.length == 0) {
            split = mPath2File.split("\\.png");
        }

        setPath2Thumbnail(split[0] + "_thumbnail.jpg");
    }

    public float getDPI() {
        return mDPI;
    }

    public void setDPI(float dPI) {
        mDPI = dPI;
    }

    public float getPointsFactor() {
        return Calculate.getPixel2PointsFactor(mDPI);
    }

    public boolean isForceReload() {
        return mForceReload;
    }

    public void setForceReload(boolean forceReload) {
        mForceReload = forceReload;
    }
}
