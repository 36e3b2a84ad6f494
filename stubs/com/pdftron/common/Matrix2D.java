// Stand-in for PDFNet (com.pdftron, commercial, not served): a 2D affine matrix [a b c d h v] as in a
// PDF "cm" operator (x' = a*x + c*y + h, y' = b*x + d*y + v). Plain arithmetic, no PDFBox needed.
package com.pdftron.common;

import com.pdftron.pdf.Point;

public class Matrix2D {
    double a, b, c, d, h, v;

    public Matrix2D() {
        this(1, 0, 0, 1, 0, 0);
    }

    public Matrix2D(double a, double b, double c, double d, double h, double v) {
        this.a = a; this.b = b; this.c = c; this.d = d; this.h = h; this.v = v;
    }

    public double getA() { return a; }
    public double getB() { return b; }
    public double getC() { return c; }
    public double getD() { return d; }
    public double getH() { return h; }
    public double getV() { return v; }

    /** Rotation by angle (radians); a negative angle turns counter-clockwise in page space. */
    public static Matrix2D rotationMatrix(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Matrix2D(cos, -sin, sin, cos, 0, 0);
    }

    /** Moves the result of this matrix by (tx, ty); changes this matrix and returns it. */
    public Matrix2D translate(double tx, double ty) {
        h += tx;
        v += ty;
        return this;
    }

    /** Returns this * m: m is applied first, then this matrix. */
    public Matrix2D multiply(Matrix2D m) {
        return new Matrix2D(a * m.a + c * m.b, b * m.a + d * m.b, a * m.c + c * m.d, b * m.c + d * m.d,
                a * m.h + c * m.v + h, b * m.h + d * m.v + v);
    }

    /** Sets this matrix to this * [a b c d h v]. */
    public void concat(double a, double b, double c, double d, double h, double v) {
        Matrix2D r = multiply(new Matrix2D(a, b, c, d, h, v));
        this.a = r.a; this.b = r.b; this.c = r.c; this.d = r.d; this.h = r.h; this.v = r.v;
    }

    public Matrix2D inverse() throws PDFNetException {
        double det = a * d - b * c;
        if (det == 0) {
            throw new PDFNetException("Matrix is not invertible");
        }
        return new Matrix2D(d / det, -b / det, -c / det, a / det, (c * v - d * h) / det, (b * h - a * v) / det);
    }

    public Point multPoint(double x, double y) {
        return new Point(a * x + c * y + h, b * x + d * y + v);
    }

    public boolean sameAs(Matrix2D m) {
        return m != null && a == m.a && b == m.b && c == m.c && d == m.d && h == m.h && v == m.v;
    }
}
