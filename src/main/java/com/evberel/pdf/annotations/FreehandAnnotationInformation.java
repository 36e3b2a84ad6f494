/*
 * Freehand kind of annotation information with no state of its own; both constructors pass
 * straight to the base class.
 */
package com.evberel.pdf.annotations;

import com.pdftron.pdf.Rect;

public class FreehandAnnotationInformation extends AnnotationInformation
{
    public FreehandAnnotationInformation(int pageNumber,
                                         Rect position)
    {
        super(pageNumber, position);
    }

    public FreehandAnnotationInformation()
    {
        super();
    }
}
