package com.evberel.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;

/**
 * If the page is rotated, the width and height has to be swapped. This is the
 * same for X and Y. The position in PDFNet is always the
 * same: Starting in the left bottom corner, right, top, go-back to same Y, down
 * to the same point.
 *
 */
public class PdfNetUtils
{

    /**
     * The position of the rect for PdfNet which is always starting with X1Y1 in
     * the lower left corner and ending with X2Y2 in the top right corner
     * (rotated 0 degree) has to be determined. In addition, the crop-box need
     * to be taken into consideration, in case that it does not start in the
     * bottom left corner.
     *
     * @param page     Page
     * @param visiRect Rect
     * @return Rect
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     */
    public static Rect GetRotationRect(Page page, Rect visiRect)
            throws PDFNetException, ArgumentOutOfRangeException
    {
        Rect retValue = null;

        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        switch (page.getRotation())
        {
            case Page.e_0:
                retValue = visiRect;
                break;

            // The x axis of the rotated view becomes y, and y is mirrored on the page height. With
            // height 800, (10,20,110,70) becomes (730,10,780,110).
            case Page.e_90:
                retValue = new Rect(pageHeight - visiRect.getY2(), //
                        visiRect.getX1(), //
                        pageHeight - visiRect.getY1(), //
                        visiRect.getX2());
                break;

            // Both axes are mirrored. X2 and X1 trade places so the result keeps x1 <= x2 and y1
            // <= y2.
            case Page.e_180:
                retValue = new Rect(pageWidth - visiRect.getX2(), //
                        pageHeight - visiRect.getY2(), //
                        pageWidth - visiRect.getX1(), //
                        pageHeight - visiRect.getY1());
                break;

            case Page.e_270:
                // With width 600, (10,20,110,70) becomes (20,490,70,590).
                retValue = new Rect(visiRect.getY1(), //
                        pageWidth - visiRect.getX2(), //
                        visiRect.getY2(), //
                        pageWidth - visiRect.getX1());
                break;

            // Only rotations of 0, 90, 180 and 270 degrees are mapped.
            default:
                throw new ArgumentOutOfRangeException();
        }

        // now its possible that the crop-box is not starting in the lower left
        // corner
        SetPositionAccordingToCropBox(page, retValue);

        // The crop-box shift just above changes retValue in place. For e_0 that is the caller's
        // visiRect itself, so the caller's rect is shifted too.
        return retValue;
    }

    /**
     * This method shifts the position by the origin of the crop-box, as the
     * crop-box does not necessarily start in the lower left corner.
     *
     * @param page     Page
     * @param position Rect
     * @throws PDFNetException
     */
    public static void SetPositionAccordingToCropBox(Page page, Rect position)
            throws PDFNetException
    {
        // now its possible that the crop-box is not starting in the lower left
        // corner
        Rect cropBox = page.getCropBox();

        // Changes position in place. A crop box starting at (50,30) moves (10,20,110,70) to
        // (60,50,160,100).
        position.setX1(position.getX1() + cropBox.getX1());
        position.setX2(position.getX2() + cropBox.getX1());
        position.setY1(position.getY1() + cropBox.getY1());
        position.setY2(position.getY2() + cropBox.getY1());
    }

    /**
     * This method removes the origin of the crop-box from the position, as the
     * crop-box does not necessarily start in the lower left corner.
     *
     * @param page     Page
     * @param position Rect
     * @throws PDFNetException
     */
    public static void ResetPositionAccordingToCropBox(Page page, Rect position)
            throws PDFNetException
    {
        // now its possible that the crop-box is not starting in the lower left
        // corner
        Rect cropBox = page.getCropBox();

        // Reverses SetPositionAccordingToCropBox for the same page, e.g. (60,50,160,100) with crop
        // origin (50,30) goes back to (10,20,110,70).
        position.setX1(position.getX1() - cropBox.getX1());
        position.setX2(position.getX2() - cropBox.getX1());
        position.setY1(position.getY1() - cropBox.getY1());
        position.setY2(position.getY2() - cropBox.getY1());
    }

    /**
     * Convert a PDFNet position to an unrotated position. Counter to the
     * GetRotationRect function which gives from an unrotated rect and the page
     * as input a rotated rect, this one take a rotated Rect and gives
     * the unrotated as output.
     *
     * @param page     Page
     * @param visiRect Rect
     * @return Rect
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     */
    public static Rect GetUnrotatedRect(Page page, Rect visiRect)
            throws PDFNetException, ArgumentOutOfRangeException
    {
        Rect retValue = null;

        // now its possible that the crop-box is not starting in the lower left
        // corner, its origin is removed on the rotated axes before un-rotating
        if (page.getRotation() != Page.e_0)
        {
            visiRect = new Rect(visiRect.getX1(), visiRect.getY1(), visiRect.getX2(), visiRect.getY2());
        }
        ResetPositionAccordingToCropBox(page, visiRect);

        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        switch (page.getRotation())
        {
            case Page.e_0:
                retValue = visiRect;
                break;

            // Reverses the e_90 case of GetRotationRect. With height 800, (730,10,780,110) gives
            // back (10,20,110,70).
            case Page.e_90:
                retValue = new Rect(visiRect.getY1(), //
                        pageHeight - visiRect.getX2(), //
                        visiRect.getY2(), //
                        pageHeight - visiRect.getX1());
                break;

            case Page.e_180:
                retValue = new Rect(pageWidth - visiRect.getX2(), //
                        pageHeight - visiRect.getY2(), //
                        pageWidth - visiRect.getX1(), //
                        pageHeight - visiRect.getY1());
                break;

            case Page.e_270:
                // Reverses the e_270 case of GetRotationRect. With width 600, (20,490,70,590)
                // gives back (10,20,110,70).
                retValue = new Rect(pageWidth - visiRect.getY2(), //
                        visiRect.getX1(), //
                        pageWidth - visiRect.getY1(), //
                        visiRect.getX2());
                break;

            default:
                throw new ArgumentOutOfRangeException();
        }

        // For e_0 the crop-box subtraction at the start also changes the caller's visiRect, as it
        // is the same object.
        return retValue;
    }

    /**
     * This method shifts the point by the origin of the crop-box, as the
     * crop-box does not necessarily start in the lower left corner.
     *
     * @param page  Page
     * @param point Point
     * @throws PDFNetException
     */
    public static void SetPositionAccordingToCropBox(Page page, Point point)
            throws PDFNetException
    {
        // now its possible that the crop-box is not starting in the lower left
        // corner
        Rect cropBox = page.getCropBox();

        // Changes point in place rather than returning a copy.
        point.x += cropBox.getX1();
        point.y += cropBox.getY1();
    }

    /**
     * The position of the point for PdfNet which is always starting with X1Y1
     * in the lower left corner and ending with X2Y2 in the top right corner
     * (rotated 0 degree) has to be determined. In addition, the crop-box need
     * to be taken into consideration, in case that it does not start in the
     * bottom left corner.
     *
     * @param page      Page
     * @param visiPoint Point
     * @return Point
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     */
    public static Point GetRotationPoint(Page page, Point visiPoint)
            throws PDFNetException, ArgumentOutOfRangeException
    {
        Point retValue = null;

        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        switch (page.getRotation())
        {
            case Page.e_0:
                retValue = visiPoint;
                break;

            // Same mapping as the rect version applied to one point. With height 800, (10,20)
            // becomes (780,10).
            case Page.e_90:
                retValue = new Point(pageHeight - visiPoint.y, //
                        visiPoint.x);
                break;

            case Page.e_180:
                retValue = new Point(pageWidth - visiPoint.x, //
                        pageHeight - visiPoint.y);
                break;

            case Page.e_270:
                retValue = new Point(visiPoint.y, //
                        pageWidth - visiPoint.x);
                break;

            default:
                throw new ArgumentOutOfRangeException();
        }

        // now its possible that the crop-box is not starting in the lower left
        // corner
        SetPositionAccordingToCropBox(page, retValue);

        // For e_0 the returned point is visiPoint itself, already shifted by the crop-box origin.
        return retValue;
    }

    /**
     * Multiplies the matrix with a rotation counter to the page rotation.
     * Returns null for an unknown page rotation.
     */
    public static Matrix2D updateRotationMatrix(Page page, Matrix2D signatureMatrix) throws PDFNetException
    {
        // The angles are rounded radian values for -90, -180 and -270 degrees. An unknown rotation
        // returns null, so callers must check the result.
        switch (page.getRotation())
        {
			case Page.e_0:
				break;
			case Page.e_90:
				signatureMatrix = signatureMatrix.multiply(Matrix2D.rotationMatrix(-1.57079632675));		// -90 degrees in radians
				break;
			case Page.e_180:
				signatureMatrix = signatureMatrix.multiply(Matrix2D.rotationMatrix(-3.1415926535));			// -180 degrees in radians
				break;
			case Page.e_270:
				signatureMatrix = signatureMatrix.multiply(Matrix2D.rotationMatrix(-4.71238898025));		// -270 degrees in radians
				break;
            default:
                signatureMatrix = null;
                break;
		}

        return signatureMatrix;
    }
}
