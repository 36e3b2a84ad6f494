package com.evberel.pdf.annotations;

import com.pdftron.pdf.Rect;

/**
 * A typewriter (free text) annotation found in a PDF: page, position, text and the id of the
 * annotation it belongs to (its NM entry).
 */
public class TypewriterAnnotationInformation extends AnnotationInformation
{
    private String mText;
    private String mAssociatedAnnotationId;

    public TypewriterAnnotationInformation(int pageNumber, Rect position, String text, String associatedAnnotationId)
    {
        super(pageNumber, position);
        mText = text;
        mAssociatedAnnotationId = associatedAnnotationId;
    }

}
