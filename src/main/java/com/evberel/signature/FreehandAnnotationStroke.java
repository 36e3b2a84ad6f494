package com.evberel.signature;

import java.util.ArrayList;

/**
 * The points of one freehand stroke (finger down to finger up), with the height of the page
 * bitmap it was drawn on, in pixels and in points.
 */
public class FreehandAnnotationStroke extends ArrayList<FreehandAnnotationStrokePoint>
{
	private static final long serialVersionUID = -4211863573146985020L;

	private int mReferenceDocHeightPixel;
	private float mReferenceDocHeightPoints;

	public int getReferenceDocHeightPixel()
	{
		return mReferenceDocHeightPixel;
	}

	public void setReferenceDocHeightPixel(int referenceDocHeightPixel)
	{
		mReferenceDocHeightPixel = referenceDocHeightPixel;
	}

	public float getReferenceDocHeightPoints()
	{
		return mReferenceDocHeightPoints;
	}

	public void setReferenceDocHeightPoints(float referenceDocHeightPoints)
	{
		mReferenceDocHeightPoints = referenceDocHeightPoints;
	}
}
