// Stand-in for PDFNet (com.pdftron, commercial, not served): the graphics state of an element
// (transform, font, fill colour, leading), read by ElementWriter when the element is written.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;

public class GState {
    Matrix2D mTransform = new Matrix2D();
    Font mFont;
    double mFontSize;
    double mLeading = Double.NaN;
    ColorPt mFillColor;

    public Matrix2D getTransform() throws PDFNetException {
        return new Matrix2D(mTransform.getA(), mTransform.getB(), mTransform.getC(), mTransform.getD(), mTransform.getH(), mTransform.getV());
    }

    public void setTransform(Matrix2D transform) throws PDFNetException { mTransform = transform; }

    public Font getFont() throws PDFNetException { return mFont; }

    public double getFontSize() throws PDFNetException { return mFontSize; }

    public void setLeading(double leading) throws PDFNetException { mLeading = leading; }

    public void setFillColorSpace(ColorSpace colorSpace) throws PDFNetException {
    }

    public void setFillColor(ColorPt color) throws PDFNetException { mFillColor = color; }
}
