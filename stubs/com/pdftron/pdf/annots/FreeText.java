// Stand-in for PDFNet (com.pdftron, commercial, not served): a FreeText annotation (PDFBox COS dictionary).
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSName;

/**
 * Wraps a FreeText annotation dictionary; setIntentName stores the IT name chosen by index 0..2.
 */
public class FreeText extends Annot {
    public static final int e_FreeText = 0, e_FreeTextCallout = 1, e_FreeTextTypeWriter = 2;

    public FreeText(Annot annot) {
        super(annot.getSDFObj());
    }

    public static FreeText create(PDFDoc doc, Rect rect) throws PDFNetException {
        return new FreeText(new Annot(new Obj(newAnnot("FreeText", rect), doc.getSDFDoc())));
    }

    public void setIntentName(int intent) throws PDFNetException {
        dict().setItem(COSName.IT, COSName.getPDFName(new String[]{"FreeText", "FreeTextCallout", "FreeTextTypeWriter"}[intent]));
    }
}
