/*
 * Converts lengths between PDF units or points (both 72 per inch), inches, millimetres (25.4 per
 * inch) and device pixels at a given dpi. The scalar methods do the arithmetic. The size, point
 * and rectangle overloads, in double and float forms, apply the same scalar conversion to every
 * component, so a rectangle's origin and its size scale alike. ToPdfUnits and FromPdfUnits choose
 * a conversion by MetricUnits and route millimetres through inches.
 */
package com.evberel.utilities.conversion;

import android.graphics.PointF;

import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;
import com.evberel.utilities.types.RectangleF;
import com.evberel.utilities.types.SizeD;
import com.evberel.utilities.types.SizeF;

public class MetricConversion {
    public static final double MmPerInch = 25.4;
    public static final double PdfUnitsPerInch = 72.0;

    public MetricConversion() {
    }

    /**
     * For example, a 72 by 144 point size at 96 dpi becomes 96 by 192 pixels.
     */
    public static SizeD PointsToPixels(SizeD size, double dpi) {
        return new SizeD(PointsToPixels(size.mWidth, dpi), PointsToPixels(size.mHeight, dpi));
    }

    public static PointD PointsToPixels(PointD point, double dpi) {
        return new PointD(PointsToPixels(point.mX, dpi), PointsToPixels(point.mY, dpi));
    }

    public static RectangleD PointsToPixels(RectangleD rect, double dpi) {
        return new RectangleD(PointsToPixels(rect.mX, dpi), PointsToPixels(rect.mY, dpi), PointsToPixels(rect.mWidth, dpi), PointsToPixels(rect.mHeight, dpi));
    }

    public static RectangleD PixelsToPoints(RectangleD rect, double dpi) {
        return new RectangleD(PixelsToPoints(rect.mX, dpi), PixelsToPoints(rect.mY, dpi), PixelsToPoints(rect.mWidth, dpi), PixelsToPoints(rect.mHeight, dpi));
    }

    public static SizeD PixelsToPoints(SizeD size, double dpi) {
        return new SizeD(PixelsToPoints(size.mWidth, dpi), PixelsToPoints(size.mHeight, dpi));
    }

    public static SizeF PointsToPixels(SizeF size, float dpi) {
        return new SizeF(PointsToPixels(size.mWidth, dpi), PointsToPixels(size.mHeight, dpi));
    }

    public static PointF PointsToPixels(PointF point, float dpi) {
        return new PointF(PointsToPixels(point.x, dpi), PointsToPixels(point.y, dpi));
    }

    public static RectangleF PointsToPixels(RectangleF rect, float dpi) {
        return new RectangleF(PointsToPixels(rect.mX, dpi), PointsToPixels(rect.mY, dpi), PointsToPixels(rect.mWidth, dpi), PointsToPixels(rect.mHeight, dpi));
    }

    public static RectangleF PixelsToPoints(RectangleF rect, float dpi) {
        return new RectangleF(PixelsToPoints(rect.mX, dpi), PixelsToPoints(rect.mY, dpi), PixelsToPoints(rect.mWidth, dpi), PixelsToPoints(rect.mHeight, dpi));
    }

    /**
     * PdfUnits and Points return the value unchanged, and inches are multiplied by 72. Millimetres
     * go through inches, so 25.4 mm becomes 1 inch and then 72. Pixels reaches the default and
     * throws NotSupportedException, since this method takes no dpi.
     */
    public static double ToPdfUnits(double value, MetricUnits unit) throws NotSupportedException {
        switch(unit) {
            case PdfUnits:
                break;
            case Inches:
                value = InchToPdfUnit(value);
                break;
            case Millimeters:
                return InchToPdfUnit(MmToInch(value));
            case Points:
                return value;
            default:
                throw new NotSupportedException();
        }

        return value;
    }

    /**
     * This is the inverse of ToPdfUnits for inches and millimetres: 144 becomes 2 inches, which is
     * 50.8 mm. Points and Pixels have no case here, so they throw NotSupportedException.
     */
    public static double FromPdfUnits(double value, MetricUnits unit) throws NotSupportedException {
        switch(unit) {
            case PdfUnits:
                break;
            case Inches:
                value = PdfUnitToInch(value);
                break;
            case Millimeters:
                return InchToMm(PdfUnitToInch(value));
            default:
                throw new NotSupportedException();
        }

        return value;
    }

    /**
     * Gives the resolution at which a length of pdfUnits spans the given pixels: 300 pixels over
     * 72 units is 300 dpi. A pdfUnits value of 0 yields infinity or NaN.
     */
    public static double GetDpi(double pixels, double pdfUnits) {
        return pixels * PdfUnitsPerInch / pdfUnits;
    }

    public static double InchToMm(double inches) {
        return inches * MmPerInch;
    }

    public static double InchToPdfUnit(double inches) {
        return inches * PdfUnitsPerInch;
    }

    public static double MmToInch(double mm) {
        return mm / MmPerInch;
    }

    public static double PdfUnitToInch(double pdfUnits) {
        return pdfUnits / PdfUnitsPerInch;
    }

    /**
     * For example, 150 pixels at 300 dpi is 36 points. A dpi of 0 yields infinity or NaN.
     */
    public static double PixelsToPoints(double pixels, double dpi) {
        return pixels * 72.0 / dpi;
    }

    /**
     * Same formula as above, computed in float precision.
     */
    public static float PixelsToPoints(float pixels, float dpi) {
        return pixels * 72.0F / dpi;
    }

    /**
     * For example, 72 points at 96 dpi is 96 pixels.
     */
    public static double PointsToPixels(double points, double dpi) {
        return points * dpi / 72.0;
    }

    /**
     * Same formula as above, computed in float precision.
     */
    public static float PointsToPixels(float points, float dpi) {
        return points * dpi / 72.0F;
    }
}
