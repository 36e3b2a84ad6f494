/*
 * Holds a page's size, crop-box size and rotation. From these it derives the sizes as they would
 * be at 0 degrees, and the page size in pixels for a given resolution.
 */
package com.evberel.pdf;

import com.evberel.utilities.types.SizeD;

public class PdfPageInformation
{
	public static final float POINTS_PER_DPI = 72.0f;
	public SizeD mPageSizeInPoints;
	public SizeD mCropBoxSizeInPoints;
	public int mPageRotationInDegrees;

	public PdfPageInformation()
	{
	}

	public SizeD GetCropBoxSizeInPointsWithoutRotation()
	{
		return RotateSize(mCropBoxSizeInPoints, mPageRotationInDegrees);
	}

	public SizeD GetPageSizeInPointsWithoutRotation()
	{
		return RotateSize(mPageSizeInPoints, mPageRotationInDegrees);
	}

	private static SizeD RotateSize(SizeD size, int pageRotationInDegrees)
	{
		// rotate the sizes to correspond with there 0 degree position
		boolean swapWidthAndHeight = (pageRotationInDegrees / 90) % 2 == 1;
		// Example: 270 / 90 = 3, which is odd, so width and height swap; 180 gives 2, which is
		// even, so they stay.
		if (swapWidthAndHeight)
		{
			return new SizeD(size.mHeight, size.mWidth);
		}

		// Gives back the same object, not a copy, when no swap is needed.
		return size;
	}

	public SizeD imageSizeWithDpi(float dpi)
	{
		// A point is 1/72 inch, so a page 612 points wide at 150 dpi is 612 / 72 * 150 = 1275
		// pixels wide.
		return new SizeD(mPageSizeInPoints.mWidth / POINTS_PER_DPI * (double) dpi,
				mPageSizeInPoints.mHeight / POINTS_PER_DPI * (double) dpi);
	}
}
