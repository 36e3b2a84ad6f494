// Stand-in for PDFNet (com.pdftron, commercial, not served): a point in PDF units.
package com.pdftron.pdf;

public class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
