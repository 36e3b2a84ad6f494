// Stand-in for PDFNet (com.pdftron, commercial, not served): a colour of up to four components (0..1).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public class ColorPt {
    private final double[] mComponents;

    public ColorPt(double c0, double c1, double c2) throws PDFNetException {
        mComponents = new double[]{c0, c1, c2, 0};
    }

    public ColorPt(double c0, double c1, double c2, double c3) throws PDFNetException {
        mComponents = new double[]{c0, c1, c2, c3};
    }

    public double get(int index) throws PDFNetException {
        return mComponents[index];
    }
}
