/*
 * Holds a vertical and horizontal text alignment pair, defaulting to top and to a
 * direction-dependent horizontal side. Parcelable support writes and reads both as ordinals,
 * vertical first, and CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.ui.DocumentImage;

import java.io.Serializable;

public class TextAlignment implements Serializable, Parcelable
{
    private static final long serialVersionUID = 7142007707182361768L;

    public static enum Vertical
    {
        Top, Center, Bottom
    }

    public static enum Horizontal
    {
        Left, Center, Right;

        /**
         * Returns Right when DocumentImage.isRTL() is true and Left otherwise; the default
         * constructor calls it, so the side is fixed when the object is created.
         */
        public static Horizontal getDefaultHorizontalAlignment()
        {
            if (DocumentImage.isRTL() == true)
            {
                return Horizontal.Right;
            }
            else
            {
                return Horizontal.Left;
            }
        }
    }

    /**
     * Public mutable fields; writeToParcel dereferences both, so setting either to null makes
     * parceling throw NullPointerException.
     */
    public Vertical VerticalAlignment;
    public Horizontal HorizontalAlignment;

    public TextAlignment()
    {
        this.VerticalAlignment = Vertical.Top;
        this.HorizontalAlignment = Horizontal.getDefaultHorizontalAlignment();
    }

    /**
     * Reads in the order writeToParcel writes, vertical ordinal then horizontal; an ordinal above
     * 2 throws ArrayIndexOutOfBoundsException.
     */
    public TextAlignment(Parcel p)
    {
        this.VerticalAlignment = Vertical.values()[p.readInt()];
        this.HorizontalAlignment = Horizontal.values()[p.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.VerticalAlignment.ordinal());
        dest.writeInt(this.HorizontalAlignment.ordinal());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<TextAlignment> CREATOR = new Parcelable.Creator<TextAlignment>()
    {

        @Override
        public TextAlignment createFromParcel(Parcel p)
        {
            return new TextAlignment(p);
        }

        @Override
        public TextAlignment[] newArray(int size)
        {
            return new TextAlignment[size];
        }
    };
}
