/*
 * Holds an annotation's page number and position rectangle. With the no-argument constructor the
 * page stays -1 and the position stays null.
 */
package com.evberel.pdf.annotations;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Rect;

public abstract class AnnotationInformation
{
    protected int mPageNumber = -1;
    protected Rect mPosition;

    public AnnotationInformation()
    {
    }

    public AnnotationInformation(int pageNumber,
                                 Rect position)
    {
        this.mPageNumber = pageNumber;
        this.mPosition = position;
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }

    public void setPageNumber(int mPageNumber)
    {
        this.mPageNumber = mPageNumber;
    }

    public Rect getPosition()
    {
        return mPosition;
    }

    public void setPosition(Rect position)
    {
        this.mPosition = position;
    }

    /**
     * Arguments follow the Rect constructor's order of left, bottom, right, top. If construction
     * throws, the error is printed and the previous position is kept.
     */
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
}
