/*
 * Holds a signature field's reference number, name, property names, page and two corner points,
 * and works out the field's size from those corners.
 */
package com.evberel.pdf;

import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

public class SignatureField
{
	public int mDocRefNumber;

	public String mName;

	public String[] mPropertyNames;

	public int mPositionPage;
	public PointD mPositionLowerLeft;
	public PointD mPositionUpperRight;

	/**
	 * Uses max minus min on each axis, so the corners may come in either order. Corners (100,50)
	 * and (40,90) give a size of 60 by 40. Both points must be set.
	 */
	public SizeD size()
	{
		return new SizeD(sizeWidth(), sizeHeight());
	}

	private double sizeWidth()
	{
		return Math.max(mPositionUpperRight.mX, mPositionLowerLeft.mX) - Math.min(mPositionUpperRight.mX, mPositionLowerLeft.mX);
	}

	private double sizeHeight()
	{
		return Math.max(mPositionUpperRight.mY, mPositionLowerLeft.mY) - Math.min(mPositionUpperRight.mY, mPositionLowerLeft.mY);
	}

	public static boolean isDefaultProperty(String propertyName)
	{
		return false;
	}

	public String getProperty(String propertyName, boolean createIfAbsent)
	{
		return null;
	}

	public boolean hasProperty(String propertyName)
	{
		return false;
	}

	public void setProperty(String propertyName, String propertyValue)
	{

	}
}
