package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.evberel.helper.Calculate;

import java.io.Serializable;

/**
 * One point of a freehand stroke, kept in page bitmap pixels together with the dpi the page was
 * rendered at, so that it can be given in PDF points as well.
 */
public class FreehandAnnotationStrokePoint implements Serializable
{
	private static final long serialVersionUID = 2876443062155712365L;

	private final float mDocX;
	private final float mDocY;
	private final float mDPI;

	/**
	 * @param x      screen x
	 * @param y      screen y
	 * @param screen2Doc matrix from the screen to the page bitmap
	 * @param dpi    dpi of the page bitmap
	 */
	public FreehandAnnotationStrokePoint(float x, float y, Matrix screen2Doc, float dpi)
	{
		float[] pos = new float[] { x, y };
		if (screen2Doc != null)
		{
			screen2Doc.mapPoints(pos);
		}
		mDocX = pos[0];
		mDocY = pos[1];
		mDPI = dpi;
	}

	FreehandAnnotationStrokePoint(float docX, float docY, float dpi)
	{
		mDocX = docX;
		mDocY = docY;
		mDPI = dpi;
	}

	/** Position on the page bitmap, in pixels from the top left corner. */
	public PointF getDocPosPixel()
	{
		return new PointF(mDocX, mDocY);
	}

	/**
	 * Position in PDF points from the lower left corner of a page of the given height (points).
	 */
	public PointF getDocPosPoints(float pageHeightPoints)
	{
		return new PointF(Calculate.Pixel2Points(mDocX, mDPI),
				pageHeightPoints - Calculate.Pixel2Points(mDocY, mDPI));
	}

	float getDPI()
	{
		return mDPI;
	}
}
