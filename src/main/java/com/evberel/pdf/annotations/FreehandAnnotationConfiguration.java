/*
 * Keeps a freehand drawing's bounding rectangle, color, strokes, line thickness and page, and
 * writes them into a PDF as one read-only ink annotation. AddAnnotationToPdf copies and normalizes
 * the rectangle. It then maps the rectangle and every stroke point from unrotated page space into
 * the page's rotated, crop-box-shifted space with PdfNetUtils. Last it sets color, opacity, border
 * and flags, then appends the ink to the page.
 */
package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.Ink;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature.WorkstepDocument;

import java.util.ArrayList;

/**
 * Configuration class that stores all data required for saving freehand drawings as pdftron ink annotations in PDFs.
 */
public class FreehandAnnotationConfiguration extends AnnotationConfiguration
{

    /**
     * Rectangle in unrotated page space; it stays unset if the Rect cannot be built.
     */
    private Rect mPosition;
    /**
     * Packed Android ARGB color int; the channels are pulled apart in getColorPt.
     */
    private int mColor;

    private ArrayList<FreehandAnnotationStroke> mStrokes;
    private int mThickness;

    /**
     * The width argument becomes the stroke thickness, and a null strokes list is replaced by an
     * empty one.
     */
    public FreehandAnnotationConfiguration(RectF position, int color, ArrayList<FreehandAnnotationStroke> strokes, int width, int pageNumber)
    {
        setPosition(position);
        this.setColor(color);
        setStrokes(strokes);
        this.setThickness(width);
        this.setPageNumber(pageNumber);
    }

    public Rect getPosition()
    {
        return mPosition;
    }

    public void setPosition(Rect position)
    {
        mPosition = position;
    }

    public void setPosition(RectF position)
    {
        // Passes bottom as y1 and top as y2. AddAnnotationToPdf normalizes its copy, so the corner
        // order does not matter there.
        setPosition(position.left, position.bottom, position.right, position.top);
    }

    public void setPosition(double left, double bottom, double right, double top)
    {
        try
        {
            mPosition = new Rect(left, bottom, right, top);
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
        }
    }

    public void setColor(int color)
    {
        this.mColor = color;
    }

    public int getColor()
    {
        return mColor;
    }

    /**
     * Scales each 0-255 channel to 0-1, so red 255 becomes 1.0 and alpha 128 about 0.50. Alpha
     * goes into the fourth component, and null is returned if PDFNet rejects the values.
     */
    public ColorPt getColorPt()
    {
        try
        {
            return new ColorPt(Color.red(mColor) / 255d, Color.green(mColor) / 255d, Color.blue(mColor) / 255d, Color.alpha(mColor) / 255d);
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never stores null, so AddAnnotationToPdf can loop over the strokes without a check.
     */
    public void setStrokes(ArrayList<FreehandAnnotationStroke> strokes)
    {
        if (strokes == null)
        {
            strokes = new ArrayList<>();
        }
        this.mStrokes = strokes;
    }

    public ArrayList<FreehandAnnotationStroke> getStrokes()
    {
        return mStrokes;
    }

    public void setThickness(int width)
    {
        this.mThickness = width;
    }

    public int getThickness()
    {
        return mThickness;
    }

    @Override
    public void AddAnnotationToPdf(PDFDoc doc, WorkstepDocument currentWorkstepDocument)
            throws PDFNetException, PdfPageDoesNotExistException
    {
        // A null document is ignored without any error.
        if (doc == null)
        {
            return;
        }

        Page page = doc.getPage(mPageNumber);

        // A page that is missing is reported as an exception that carries the page number asked
        // for.
        if (page == null)
        {
            throw new PdfPageDoesNotExistException(mPageNumber);
        }

        // The copy matters: at 0 degrees GetRotationRect shifts the very Rect it is given by the
        // crop box. Without the copy, each call would move mPosition.
        Rect rect = new Rect(mPosition.getX1(), mPosition.getY1(), mPosition.getX2(), mPosition.getY2());
        // Orders the corners so that x1 <= x2 and y1 <= y2 before the mapping.
        rect.normalize();

        try
        {
            // For a rotation outside the four known values, the error is printed and the unmapped
            // rectangle is used.
            rect = PdfNetUtils.GetRotationRect(page, rect);
        }
        catch (ArgumentOutOfRangeException e)
        {
            e.printStackTrace();
        }

        Ink ink = Ink.create(doc, rect);

        // Stroke and point indexes become the ink's path and point indexes, so each stroke is one
        // ink path.
        for (int strokeIndex = 0; strokeIndex < mStrokes.size(); strokeIndex++)
        {
            FreehandAnnotationStroke stroke = mStrokes.get(strokeIndex);

            for (int pointIndex = 0; pointIndex < stroke.size(); pointIndex++)
            {
                FreehandAnnotationStrokePoint strokePoint = stroke.get(pointIndex);
                // The page height is passed to the stroke point's conversion, and its result is
                // treated as an unrotated page position.
                PointF docPosPoint = strokePoint.getDocPosPoints((float) page.getPageHeight());

                Point pdfPoint = new Point(docPosPoint.x, docPosPoint.y);

                try
                {
                    // Each point gets the same rotation and crop-box shift as the rectangle. A
                    // point that fails to map is skipped, and its index is left unset.
                    pdfPoint = PdfNetUtils.GetRotationPoint(page, pdfPoint);
                    ink.setPoint(strokeIndex, pointIndex, pdfPoint);
                }
                catch (ArgumentOutOfRangeException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The 3 is the number of color components, RGB. Alpha is used apart from them, as opacity
        // taken from the fourth component.
        ink.setColor(getColorPt(), 3);
        ink.setOpacity(getColorPt().get(3));

        // mThickness / 2 is integer division, so a thickness of 5 passes 2 for both of the last
        // two values.
        Annot.BorderStyle borderStyle = new Annot.BorderStyle(Annot.BorderStyle.e_solid, mThickness, mThickness / 2, mThickness / 2);
        ink.setBorderStyle(borderStyle);

        // The read-only flag tells viewers not to let users interact with the ink.
        ink.setFlag(Annot.e_read_only, true);

        // Appends the ink to the end of the page's annotation list.
        page.annotPushBack(ink);
    }
}
