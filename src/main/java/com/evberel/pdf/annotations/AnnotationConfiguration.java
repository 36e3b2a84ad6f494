/*
 * Base for annotation settings that draw themselves into a PDF document. It holds the target page
 * number, which is -1 until it is set.
 */
package com.evberel.pdf.annotations;

import com.pdftron.pdf.PDFDoc;
import com.evberel.signature.WorkstepDocument;

public abstract class AnnotationConfiguration
{
    protected int mPageNumber = -1;

    public int getPageNumber()
    {
        return mPageNumber;
    }

    public void setPageNumber(int mPageNumber)
    {
        this.mPageNumber = mPageNumber;
    }

    public abstract void AddAnnotationToPdf(PDFDoc doc, WorkstepDocument currentWorkstepDocument) throws Exception;
}
