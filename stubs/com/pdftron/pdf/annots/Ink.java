// Stand-in for PDFNet (com.pdftron, commercial, not served): an Ink annotation (PDFBox COS dictionary);
// its appearance is built by PDFBox from the InkList.
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;

public class Ink extends Annot {
    private Ink(Obj obj) {
        super(obj);
    }

    public static Ink create(PDFDoc doc, Rect rect) throws PDFNetException {
        Ink ink = new Ink(new Obj(newAnnot("Ink", rect), doc.getSDFDoc()));
        ink.dict().setItem(COSName.INKLIST, new COSArray());
        return ink;
    }

    /** Sets point pointIndex of stroke pathIndex; missing strokes and points are filled in as needed. */
    public void setPoint(int pathIndex, int pointIndex, Point point) throws PDFNetException {
        COSArray paths = (COSArray) dict().getDictionaryObject(COSName.INKLIST);
        while (paths.size() <= pathIndex) paths.add(new COSArray());
        COSArray path = (COSArray) paths.getObject(pathIndex);
        while (path.size() < 2 * pointIndex + 2) path.add(new COSFloat(0));
        path.set(2 * pointIndex, new COSFloat((float) point.x));
        path.set(2 * pointIndex + 1, new COSFloat((float) point.y));
    }

    public void setOpacity(double opacity) throws PDFNetException {
        dict().setFloat(COSName.CA, (float) opacity);
    }
}
