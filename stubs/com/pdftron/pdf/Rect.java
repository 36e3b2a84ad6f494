// Stand-in for PDFNet (com.pdftron, commercial, not served): a rectangle (x1, y1, x2, y2) in PDF
// units, convertible to PDFBox's PDRectangle.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Holds two corners in any order. Width, height, contains, intersectRect and conversion to a
 * PDFBox PDRectangle take the min and max on each axis, while normalize reorders the stored
 * corners. The package factories use the private int constructor, which declares no exception.
 */
public class Rect {
    private double mX1, mY1, mX2, mY2;

    public Rect() throws PDFNetException {
    }

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        mX1 = x1; mY1 = y1; mX2 = x2; mY2 = y2;
    }

    public Rect(Obj array) throws PDFNetException {
        this(array.getAt(0).getNumber(), array.getAt(1).getNumber(), array.getAt(2).getNumber(), array.getAt(3).getNumber());
    }

    static Rect of(PDRectangle box) {
        Rect rect = new Rect(0);
        rect.mX1 = box.getLowerLeftX(); rect.mY1 = box.getLowerLeftY();
        rect.mX2 = box.getUpperRightX(); rect.mY2 = box.getUpperRightY();
        return rect;
    }

    private Rect(int unused) {
    }

    static Rect of(double x1, double y1, double x2, double y2) {
        Rect rect = new Rect(0);
        rect.mX1 = x1; rect.mY1 = y1; rect.mX2 = x2; rect.mY2 = y2;
        return rect;
    }

    PDRectangle toPDRectangle() {
        return new PDRectangle((float) Math.min(mX1, mX2), (float) Math.min(mY1, mY2),
                (float) Math.abs(mX2 - mX1), (float) Math.abs(mY2 - mY1));
    }

    public double getX1() throws PDFNetException { return mX1; }
    public double getY1() throws PDFNetException { return mY1; }
    public double getX2() throws PDFNetException { return mX2; }
    public double getY2() throws PDFNetException { return mY2; }
    public void setX1(double x) throws PDFNetException { mX1 = x; }
    public void setY1(double y) throws PDFNetException { mY1 = y; }
    public void setX2(double x) throws PDFNetException { mX2 = x; }
    public void setY2(double y) throws PDFNetException { mY2 = y; }
    public void set(double x1, double y1, double x2, double y2) throws PDFNetException { mX1 = x1; mY1 = y1; mX2 = x2; mY2 = y2; }
    public double getWidth() throws PDFNetException { return Math.abs(mX2 - mX1); }
    public double getHeight() throws PDFNetException { return Math.abs(mY2 - mY1); }

    public void normalize() throws PDFNetException {
        double x1 = Math.min(mX1, mX2), x2 = Math.max(mX1, mX2), y1 = Math.min(mY1, mY2), y2 = Math.max(mY1, mY2);
        mX1 = x1; mX2 = x2; mY1 = y1; mY2 = y2;
    }

    public boolean contains(double x, double y) throws PDFNetException {
        return x >= Math.min(mX1, mX2) && x <= Math.max(mX1, mX2) && y >= Math.min(mY1, mY2) && y <= Math.max(mY1, mY2);
    }

    /** Sets this rect to the overlap of r1 and r2; false when they do not overlap. */
    public boolean intersectRect(Rect r1, Rect r2) throws PDFNetException {
        double x1 = Math.max(Math.min(r1.mX1, r1.mX2), Math.min(r2.mX1, r2.mX2));
        double y1 = Math.max(Math.min(r1.mY1, r1.mY2), Math.min(r2.mY1, r2.mY2));
        double x2 = Math.min(Math.max(r1.mX1, r1.mX2), Math.max(r2.mX1, r2.mX2));
        double y2 = Math.min(Math.max(r1.mY1, r1.mY2), Math.max(r2.mY1, r2.mY2));
        if (x1 >= x2 || y1 >= y2) return false;
        mX1 = x1; mY1 = y1; mX2 = x2; mY2 = y2;
        return true;
    }
}
