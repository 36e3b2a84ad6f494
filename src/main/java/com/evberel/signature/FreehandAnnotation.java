package com.evberel.signature;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Freehand (ink) annotation: the strokes drawn on one page in one colour and pen width. Points
 * are kept in page bitmap pixels; the PDF layer takes them in points.
 */
public class FreehandAnnotation implements Parcelable, Serializable
{
	private static final long serialVersionUID = -1528705512364837164L;

	/** Time the annotation was accepted. */
	public Date mLocalTimeInUtc;

	private ArrayList<FreehandAnnotationStroke> mStrokes = new ArrayList<FreehandAnnotationStroke>();
	private int mColor;
	private int mThicknessPixel;
	private int mThicknessPoints;
	/** 0-based page index within the document. */
	private int mPageIndex;
	private int mDocRefNumber = 1;

	public static final Parcelable.Creator<FreehandAnnotation> CREATOR = new Parcelable.Creator<FreehandAnnotation>()
	{
		@Override
		public FreehandAnnotation createFromParcel(Parcel in)
		{
			return new FreehandAnnotation(in);
		}

		@Override
		public FreehandAnnotation[] newArray(int size)
		{
			return new FreehandAnnotation[size];
		}
	};

	public FreehandAnnotation()
	{
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private FreehandAnnotation(Parcel in)
	{
		mColor = in.readInt();
		mThicknessPixel = in.readInt();
		mThicknessPoints = in.readInt();
		mPageIndex = in.readInt();
		mDocRefNumber = in.readInt();
		long time = in.readLong();
		mLocalTimeInUtc = (time >= 0) ? new Date(time) : null;
		int strokeCount = in.readInt();
		for (int i = 0; i < strokeCount; i++)
		{
			FreehandAnnotationStroke stroke = new FreehandAnnotationStroke();
			stroke.setReferenceDocHeightPixel(in.readInt());
			stroke.setReferenceDocHeightPoints(in.readFloat());
			int pointCount = in.readInt();
			for (int n = 0; n < pointCount; n++)
			{
				float x = in.readFloat();
				float y = in.readFloat();
				stroke.add(new FreehandAnnotationStrokePoint(x, y, in.readFloat()));
			}
			mStrokes.add(stroke);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Null points are left out.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mColor);
		dest.writeInt(mThicknessPixel);
		dest.writeInt(mThicknessPoints);
		dest.writeInt(mPageIndex);
		dest.writeInt(mDocRefNumber);
		dest.writeLong((mLocalTimeInUtc != null) ? mLocalTimeInUtc.getTime() : -1);
		dest.writeInt(mStrokes.size());
		for (FreehandAnnotationStroke stroke : mStrokes)
		{
			dest.writeInt(stroke.getReferenceDocHeightPixel());
			dest.writeFloat(stroke.getReferenceDocHeightPoints());
			int pointCount = 0;
			for (FreehandAnnotationStrokePoint point : stroke)
			{
				if (point != null)
					pointCount++;
			}
			dest.writeInt(pointCount);
			for (FreehandAnnotationStrokePoint point : stroke)
			{
				if (point == null)
					continue;
				PointF pos = point.getDocPosPixel();
				dest.writeFloat(pos.x);
				dest.writeFloat(pos.y);
				dest.writeFloat(point.getDPI());
			}
		}
	}

	/**
	 * Adds the stroke once (by identity, as strokes with the same points are equal lists); it may
	 * still grow afterwards.
	 */
	public void addStroke(FreehandAnnotationStroke stroke)
	{
		if (stroke == null)
			return;
		for (FreehandAnnotationStroke existing : mStrokes)
		{
			if (existing == stroke)
				return;
		}
		mStrokes.add(stroke);
	}

	public void removeStroke(int index)
	{
		mStrokes.remove(index);
	}

	public ArrayList<FreehandAnnotationStroke> getStrokes()
	{
		return mStrokes;
	}

	/** Number of strokes. */
	public int size()
	{
		return mStrokes.size();
	}

	public boolean isEmpty()
	{
		return mStrokes.isEmpty();
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	public int getThicknessPixel()
	{
		return mThicknessPixel;
	}

	public void setThicknessPixel(int thicknessPixel)
	{
		mThicknessPixel = thicknessPixel;
	}

	public int getThicknessPoints()
	{
		return mThicknessPoints;
	}

	public void setThicknessPoints(int thicknessPoints)
	{
		mThicknessPoints = thicknessPoints;
	}

	/** 0-based page index. */
	public int getPageIndex()
	{
		return mPageIndex;
	}

	public void setPageIndex(Integer pageIndex)
	{
		mPageIndex = pageIndex;
	}

	/** 1-based page number, as the PDF layer counts. */
	public int getPageNumber()
	{
		return mPageIndex + 1;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(Integer docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	/**
	 * All strokes as one path in page bitmap pixels. With smooth, the points are joined by
	 * quadratic curves through the midpoints, otherwise by straight lines.
	 */
	public Path toDocPathsPixel(boolean smooth)
	{
		Path path = new Path();
		for (FreehandAnnotationStroke stroke : mStrokes)
		{
			PointF last = null;
			for (FreehandAnnotationStrokePoint point : stroke)
			{
				if (point == null)
					continue;
				PointF pos = point.getDocPosPixel();
				if (last == null)
				{
					path.moveTo(pos.x, pos.y);
				}
				else if (smooth)
				{
					path.quadTo(last.x, last.y, (last.x + pos.x) / 2, (last.y + pos.y) / 2);
				}
				else
				{
					path.lineTo(pos.x, pos.y);
				}
				last = pos;
			}
			if (smooth && last != null)
			{
				path.lineTo(last.x, last.y);
			}
		}
		return path;
	}

	/**
	 * Bounds of all points in PDF points (y from the bottom of the page), grown by the pen width;
	 * top holds the smaller y. Empty when there are no points.
	 */
	public RectF getDocBoundsPoints()
	{
		RectF bounds = null;
		for (FreehandAnnotationStroke stroke : mStrokes)
		{
			for (FreehandAnnotationStrokePoint point : stroke)
			{
				if (point == null)
					continue;
				PointF pos = point.getDocPosPoints(stroke.getReferenceDocHeightPoints());
				if (bounds == null)
				{
					bounds = new RectF(pos.x, pos.y, pos.x, pos.y);
				}
				else
				{
					bounds.union(pos.x, pos.y);
				}
			}
		}
		if (bounds == null)
		{
			return new RectF();
		}
		bounds.inset(-mThicknessPoints, -mThicknessPoints);
		return bounds;
	}
}
