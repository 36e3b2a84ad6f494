/*
 * Converts rectangles between PDFTron's corner-based Rect and the origin-plus-size RectangleD,
 * maps rects through a Matrix2D or its inverse, and reads the text of an annotation.
 * InversePosition chains the others: it turns the RectangleD into a Rect, transforms it with the
 * inverted matrix, then turns it back. Each helper prints and swallows PDFNetException instead of
 * passing it on.
 */
package com.evberel.pdf.parser.internal;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.evberel.utilities.types.RectangleD;

public class Utils
{
    /**
     * Maps only the two stored corners and writes them back into the same Rect, so the caller's
     * object changes in place.
     */
    public static void TransformPosition(Matrix2D ctm, Rect rect)
    {
        try
        {
            double x1 = rect.getX1();
            double x2 = rect.getX2();
            double y1 = rect.getY1();
            double y2 = rect.getY2();

            Point p1 = ctm.multPoint(x1, y1);
            Point p2 = ctm.multPoint(x2, y2);
            rect.set(p1.x, p1.y, p2.x, p2.y);
            // A flip or rotation can reverse the corner order; for example, a scale of -1 turns
            // x1=10, x2=20 into -10, -20, and normalize reorders them.
            rect.normalize();
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the matrix has no inverse. Example: with a scale of 2,
     * RectangleD(10,10,5,5) becomes Rect(10,10,15,15), then Rect(5,5,7.5,7.5), then
     * RectangleD(5,5,2.5,2.5).
     */
    public static RectangleD InversePosition(Matrix2D ctm, RectangleD rect)
    {
        Matrix2D inv;
        try
        {
            inv = ctm.inverse();
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
            return null;
        }

        Rect rect1 = Utils.ToRect(rect);
        Utils.TransformPosition(inv, rect1);
        return Utils.ToRectangle(rect1);
    }

    public static RectangleD ToRectangle(Rect rect)
    {
        try
        {
            // Width and height are taken as x2-x1 and y2-y1, so they come out negative if the Rect
            // is not normalized.
            return new RectangleD(rect.getX1(), rect.getY1(), rect.getX2() - rect.getX1(), rect.getY2() - rect.getY1());
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Rect ToRect(RectangleD rect)
    {
        try
        {
            return new Rect(rect.mX, rect.mY, rect.mX + rect.mWidth, rect.mY + rect.mHeight);
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For widgets, only text fields give a value, and any other field type falls through to "".
     * Every non-widget type is read as FreeText contents.
     */
    public static String GetAnnotText(Annot annot, int type)
    {
        try
        {
            if (type == Annot.e_Widget)
            {
                Field field = new Field(annot.getSDFObj());
                if (field.getType() == Field.e_text)
                {
                    return field.getValueAsString();
                }
            }
            else
            {
                FreeText freeText = new FreeText(annot);
                return freeText.getContents();
            }
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
