// Stand-in for PDFNet (com.pdftron, commercial, not served): the widget of a field. As with a
// single-widget field in PDF, the widget entries go into the field's own dictionary.
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.SDFDoc;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Widget extends Annot {
    private Widget(Field field) {
        super(field.getSDFObj());
    }

    public static Widget create(SDFDoc doc, Rect rect, Field field) throws PDFNetException {
        COSDictionary dict = (COSDictionary) field.getSDFObj().getCOS();
        dict.addAll(newAnnot("Widget", rect));
        return new Widget(field);
    }

    public static Widget create(PDFDoc doc, Rect rect, Field field) throws PDFNetException {
        return create(doc.getSDFDoc(), rect, field);
    }
}
