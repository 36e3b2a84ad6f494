package com.evberel.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.evberel.enums.PositionReferenceCorner;

import java.util.ArrayList;

public final class Calculate {

	/**
	 * Returns the diagonal in inches. Pixels divided by dpi give inches, and the cm step cancels
	 * out. Example: 1080 x 1920 px at 480 dpi is 2.25 x 4 in, a diagonal of about 4.59 in.
	 */
	public static float CalcScreenDiagonal(Resources resources) {
		float widthCM = resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().xdpi * 2.54f;
		float heightCM = resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().ydpi * 2.54f;
		
		// Pythagoras
		double DiagonaleCM = Math.sqrt((float) (Math.pow(widthCM, 2) + Math.pow(heightCM, 2)));

		// Umrechnen in Zoll 1 Zoll entspricht 2,54 cm
		float DiagonaleZoll = (float) (DiagonaleCM / 2.54f);

		SIGNificantLog.d("Calculate, CalcScreenDiagonal, bildschirmdiagonale: " + DiagonaleZoll
				+ ", width: " + resources.getDisplayMetrics().widthPixels
				+ ", height: " + resources.getDisplayMetrics().heightPixels
				+ ", xdpi: " + resources.getDisplayMetrics().xdpi
				+ ", ydpi: " + resources.getDisplayMetrics().ydpi);

		return DiagonaleZoll;
	}

	/**
	 * Lowers desiredDPI only when pageWidth * pageHeight exceeds the texture area. The longer
	 * texture side is converted at desiredDPI, and the DPI is then chosen so that many pixels
	 * cover the longer page side. Example: page 612 x 792, texture 512 x 512, 150 DPI: 512 gives
	 * 1067, and 1067 / 792 * 72 gives 97.
	 */
	public static float getMaxPossibleDPI(final float pageWidth, final float pageHeight, final int maxTextureSizeWidth, final int maxTextureSizeHeight, float desiredDPI) {
		// check if we should lower the DPI..
		if ((pageWidth * pageHeight) > (maxTextureSizeWidth * maxTextureSizeHeight)) {
			// we have to lower the DPI!
			// find out what is the maximum dpi that we can use!

			final int maxSize = Math.max(Math.round(Calculate.Points2Pixel(maxTextureSizeWidth, desiredDPI)),
					Math.round(Calculate.Points2Pixel(maxTextureSizeHeight, desiredDPI)));

			desiredDPI = Math.round(Calculate.getDPIFromPointsAndPixels(Math.max(pageWidth, pageHeight), maxSize));

			SIGNificantLog.d("Calculate, getMaxPossibleDPI, DPI for page (" + pageWidth + " x " + pageHeight + ") has been downscaled to: " + desiredDPI);
		}
		
		return desiredDPI;
	}

	public static int findCachePages(ArrayList<Integer> pageOrder, int topPage, int currentPage) {
		return pageOrder.size() == 1 ? pageOrder.size() : pageOrder.size();
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	public static float distance(PointF p1, PointF p2) {
		return Calculate.distance(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * 2-dimensional DotProduct. Uses only X and Y coordinates.
	 * 
	 * @param referencePoint
	 *            anchor point
	 * @param endOfSegmentPoint
	 *            end point of a segment
	 * @param pointToBeTested
	 *            point under test
	 * 
	 * @return referencePoint to endOfSegmentPoint dotProduct pointToBeTested
	 */
	public static float dotProduct(PointF referencePoint, PointF endOfSegmentPoint, PointF pointToBeTested) {

		// The segment vector runs from referencePoint to endOfSegmentPoint, but the test vector
		// starts at endOfSegmentPoint. A positive result therefore means the point lies beyond the
		// segment end. Example: (0,0), (10,0), (12,3) gives 10 * 2 = 20.
		PointF segment = new PointF();
		PointF pp = new PointF();

		segment.x = endOfSegmentPoint.x - referencePoint.x;
		segment.y = endOfSegmentPoint.y - referencePoint.y;

		pp.x = pointToBeTested.x - endOfSegmentPoint.x;
		pp.y = pointToBeTested.y - endOfSegmentPoint.y;

		return pp.x * segment.x + pp.y * segment.y;
	}

	/**
	 * 2-dimensional CrossProduct.
	 * 
	 * @param referencePoint
	 *            ankerPoint
	 * @param endOfSegmentPoint
	 *            endPoint of a segment
	 * @param pointToBeTested
	 *            point under test
	 * 
	 * @return referencePoint to endOfSegmentPoint crossProduct pointToBeTested
	 */
	public static float crossProduct(PointF referencePoint, PointF endOfSegmentPoint, PointF pointToBeTested) {

		// The magnitude is the parallelogram area spanned by both vectors, that is, the segment
		// length times the point's perpendicular distance.
		PointF v1 = new PointF();
		PointF v2 = new PointF();
		v1.x = endOfSegmentPoint.x - referencePoint.x;
		v1.y = endOfSegmentPoint.y - referencePoint.y;

		v2.x = pointToBeTested.x - referencePoint.x;
		v2.y = pointToBeTested.y - referencePoint.y;

		return v1.x * v2.y-v1.y*v2.x;
	}

	/**
	 * 2-dimensional Distance between line and point. X and Y coordinates used.
	 * 
	 * @param referencePoint
	 *            Start point of a line.
	 * @param endOfSegmentPoint
	 *            End point of a line.
	 * @param pointToBeTested
	 *            point under test.
	 * @param definedByTwoPoints
	 *            If true, then given line must be defined by 2 OnePoint's.
	 *            Finite length.<br/>
	 *            In this case, if perpendicular from pointToBeTested to line
	 *            doesn't exit, then distance will be equal to min length to end
	 *            point of a line.<br/>
	 *            This means that if you have line defined by 2 points then :<br/>
	 *            distance(point_1, point_2, point)!=distance(point_2, point_1,
	 *            point)<br/>
	 *            because point_1.distance(point)!=point_2.distance(point). If
	 *            false then methods will treat inputs like infinite length line
	 *            (ray).
	 * 
	 * @return Distance from line to point. Always positive.
	 */
	public static float LineToPointDistance2D(PointF referencePoint, PointF endOfSegmentPoint, PointF pointToBeTested, boolean definedByTwoPoints) {
		float distance;
		// Dividing by the segment length leaves the signed perpendicular distance: (0,0), (10,0),
		// (4,3) gives 30 / 10 = 3. With identical end points this is 0 / 0, which is NaN.
		distance = crossProduct(referencePoint, endOfSegmentPoint, pointToBeTested) / distance(referencePoint, endOfSegmentPoint);

		if (definedByTwoPoints) {
			// For a finite segment, a point past endOfSegmentPoint is measured to that end. A
			// point past referencePoint (the same test with the ends swapped) is measured to that
			// start. Any other point gets the perpendicular distance.
			if (dotProduct(referencePoint, endOfSegmentPoint, pointToBeTested) > 0) {
				return distance(endOfSegmentPoint, pointToBeTested);
			}
			else if (dotProduct(endOfSegmentPoint, referencePoint, pointToBeTested) > 0) {
				return distance(referencePoint, pointToBeTested);
			}
		}

		return Math.abs(distance);
	}

	/**
	 * convert DP to density independant PIXELS
	 */
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi / 160 is the scale factor, and the cast truncates: 10 dp at 480 dpi is 30 px,
	    // and 1.5 dp at 240 dpi is 2.25, giving 2.
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}

	
	public static PointF getUpdatedPositionForReferenceCorners(
			double forwardPositionLeft, double forwardPositionTop,
			double elementWidthViewport, double elementHeightViewport,
			double parentWidthViewport, double parentHeightViewport,
			PositionReferenceCorner changedReference,
			PositionReferenceCorner updateOldPositionAsReference) {
		// example: el. Position changedReference eq UpperLeft
		// & updateOldPositionAsReference eq LowerLeft:
		// - the forward position has to be now relative to the BottomLeft point
		// of the entity thus forward position = (el position Y - parent height)
		// - here by el. position is top and left point etc (not center)

		PointF rc = null;

		// Selects by the target corner, and each helper switches on the corner the position was
		// measured from. A null corner throws NullPointerException in the switch; an unmatched
		// value returns null.
		switch (updateOldPositionAsReference) {
		case Upper_Left:
			rc = getPositionUpperLeft(forwardPositionLeft,
					forwardPositionTop, elementWidthViewport,
					elementHeightViewport, parentWidthViewport,
					parentHeightViewport, changedReference);
			break;

		case Lower_Left:
			rc = getPositionLowerLeft(forwardPositionLeft,
					forwardPositionTop, elementWidthViewport,
					elementHeightViewport, parentWidthViewport,
					parentHeightViewport, changedReference);
			break;

		case Upper_Right:
			rc = getPositionUpperRight(forwardPositionLeft,
					forwardPositionTop, elementWidthViewport,
					elementHeightViewport, parentWidthViewport,
					parentHeightViewport, changedReference);
			break;

		case Lower_Right:
			rc = getPositionLowerRight(forwardPositionLeft,
					forwardPositionTop, elementWidthViewport,
					elementHeightViewport, parentWidthViewport,
					parentHeightViewport, changedReference);
			break;

		default:
			break;
		}

		return rc;
	}

	/**
	 * Switching between left and right reference measures from the opposite edge: offset = parent
	 * - element - offset. Upper and lower work the same way. Example: parent 800, element 200,
	 * left 100 gives 500 from the right. The same formula converts back.
	 */
	private static PointF getPositionLowerRight(
			double forwardPositionLeft, double forwardPositionTop,
			double elementWidthViewport, double elementHeightViewport,
			double parentWidthViewport, double parentHeightViewport,
			PositionReferenceCorner changedReference) {
		// An unmatched corner leaves the point at (0, 0).
		PointF rc = new PointF();

		switch (changedReference) {
			case Upper_Left:
				rc.set((float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft), 
						(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
				break;
	
			case Lower_Left:
				rc.set((float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft),
						(float) forwardPositionTop);
				break;
	
			case Upper_Right:
				rc.set((float) forwardPositionLeft,
						(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
				break;
	
			case Lower_Right:
				rc.set((float) forwardPositionLeft, (float) forwardPositionTop);
				break;
	
			default:
				break;
		}

		return rc;
	}

	private static PointF getPositionUpperRight(
			double forwardPositionLeft, double forwardPositionTop,
			double elementWidthViewport, double elementHeightViewport,
			double parentWidthViewport, double parentHeightViewport,
			PositionReferenceCorner changedReference) {

		PointF rc = new PointF();

		switch (changedReference) {
		case Upper_Left:
			rc.set((float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft),
					(float) forwardPositionTop);
			break;

		case Lower_Left:
			rc.set((float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft), 
					(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
			break;

		case Upper_Right:
			rc.set((float) forwardPositionLeft, (float) forwardPositionTop);
			break;

		case Lower_Right:
			rc.set((float) forwardPositionLeft,
					(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
			break;

		default:
			break;
		}

		return rc;
	}

	private static PointF getPositionLowerLeft(
			double forwardPositionLeft, double forwardPositionTop,
			double elementWidthViewport, double elementHeightViewport,
			double parentWidthViewport, double parentHeightViewport,
			PositionReferenceCorner changedReference) {
		
		PointF rc = new PointF();

		switch (changedReference) {
		case Upper_Left:
			rc.set((float) forwardPositionLeft, 
					(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
			break;

		case Lower_Left:
			rc.set((float) forwardPositionLeft, (float) forwardPositionTop);
			break;

		case Upper_Right:
			rc.set((float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft),
					(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
			break;

		case Lower_Right:
			rc.set((float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft),
					(float) forwardPositionTop);
			break;

		default:
			break;
		}

		return rc;
	}

	private static PointF getPositionUpperLeft(
			double forwardPositionLeft, double forwardPositionTop,
			double elementWidthViewport, double elementHeightViewport,
			double parentWidthViewport, double parentHeightViewport,
			PositionReferenceCorner changedReference) {

		PointF rc = new PointF();

		switch (changedReference) {
		case Upper_Left:
			rc.set((float) forwardPositionLeft, (float) forwardPositionTop);
			break;

		case Lower_Left:
			rc.set((float) forwardPositionLeft, 
					(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
			break;

		case Upper_Right:
			rc.set(
					(float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft),
					(float) forwardPositionTop);
			break;

		case Lower_Right:
			rc.set(
					(float) (parentWidthViewport - elementWidthViewport - forwardPositionLeft),
					(float) (parentHeightViewport - elementHeightViewport - forwardPositionTop));
			break;

		default:
			break;
		}

		return rc;
	}

	/**
	 * Returns the smaller of page size divided by available size per axis. Example: page 1000 x
	 * 2000, available 500 x 500 gives 2 and 4, so 2. A zero available side yields Infinity for
	 * that axis.
	 */
	public static float CalcScale(int pageWidth, int pageHeight, int availableWidth, int availableHeight) {
		float scaleWidth = pageWidth / (float) availableWidth;
		float scaleHeight = pageHeight / (float) availableHeight;

		float scale = scaleHeight >= scaleWidth ? scaleWidth : scaleHeight;

		return scale;
	}

	/**
	 * There are 72 points per inch, so at 150 DPI, 72 points are 150 px.
	 */
	public static float Pixel2Points(float pixel, float DPI) {
		return pixel / DPI * 72;
	}

	public static float Points2Pixel(float points, float DPI) {
		return points / 72 * DPI;
	}

	/**
	 * Solves Points2Pixel for the DPI: 1067 px over 792 points gives 97.
	 */
	public static float getDPIFromPointsAndPixels(final float points, final int pixels) {
		return pixels / points * 72;
	}

	/**
	 * Multiply pixels by this to get points; at 144 DPI the factor is 0.5.
	 */
	public static float getPixel2PointsFactor(final float DPI) {
		return 72 / DPI;
	}

}
