// Stand-in for PDFNet (com.pdftron, commercial, not served): a page, over PDFBox's PDPage. Rotation
// is given as 0..3 quarter turns; width and height are those of the crop box as the page shows.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Wraps a PDFBox PDPage together with its PDFDoc, whose SDFDoc wraps the annotations it returns.
 * Rotation is stored in degrees and read as quarter turns normalised to 0..3. Width, height and
 * the default matrix follow the crop box turned by that rotation. Annotations live in the page's
 * Annots array, which is created on the first push.
 */
public class Page {
    public static final int e_0 = 0, e_90 = 1, e_180 = 2, e_270 = 3;

    private final PDPage mPage;
    private final PDFDoc mDoc;

    Page(PDPage page, PDFDoc doc) {
        mPage = page;
        mDoc = doc;
    }

    public PDPage getPDPage() { return mPage; }

    PDFDoc getDoc() { return mDoc; }

    /** 1-based number of the page in its document, or -1. */
    public int getIndex() throws PDFNetException {
        int index = mDoc.getPDDocument().getPages().indexOf(mPage);
        return index < 0 ? -1 : index + 1;
    }

    public int getRotation() throws PDFNetException { return ((mPage.getRotation() % 360 + 360) % 360) / 90; }

    public void setRotation(int rotation) throws PDFNetException { mPage.setRotation(rotation * 90); }

    public Rect getCropBox() throws PDFNetException { return Rect.of(mPage.getCropBox()); }

    public void setCropBox(Rect box) throws PDFNetException { mPage.setCropBox(box.toPDRectangle()); }

    public Rect getMediaBox() throws PDFNetException { return Rect.of(mPage.getMediaBox()); }

    public void setMediaBox(Rect box) throws PDFNetException { mPage.setMediaBox(box.toPDRectangle()); }

    public double getPageWidth() throws PDFNetException {
        PDRectangle box = mPage.getCropBox();
        return getRotation() % 2 == 0 ? box.getWidth() : box.getHeight();
    }

    public double getPageHeight() throws PDFNetException {
        PDRectangle box = mPage.getCropBox();
        return getRotation() % 2 == 0 ? box.getHeight() : box.getWidth();
    }

    /** Maps user space to the rotated, cropped page whose origin is its lower left corner. */
    public Matrix2D getDefaultMatrix() throws PDFNetException {
        PDRectangle box = mPage.getCropBox();
        Matrix2D crop = new Matrix2D(1, 0, 0, 1, -box.getLowerLeftX(), -box.getLowerLeftY());
        double w = box.getWidth(), h = box.getHeight();
        switch (getRotation()) {
            case e_90: return new Matrix2D(0, -1, 1, 0, 0, w).multiply(crop);
            case e_180: return new Matrix2D(-1, 0, 0, -1, w, h).multiply(crop);
            case e_270: return new Matrix2D(0, 1, -1, 0, h, 0).multiply(crop);
            default: return crop;
        }
    }

    private COSArray annots(boolean create) {
        COSArray annots = (COSArray) mPage.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (annots == null && create) {
            annots = new COSArray();
            mPage.getCOSObject().setItem(COSName.ANNOTS, annots);
        }
        return annots;
    }

    public int getNumAnnots() throws PDFNetException {
        COSArray annots = annots(false);
        return annots == null ? 0 : annots.size();
    }

    public Annot getAnnot(int index) throws PDFNetException {
        return new Annot(new Obj(annots(false).getObject(index), mDoc.getSDFDoc()));
    }

    public void annotPushBack(Annot annot) throws PDFNetException {
        COSDictionary dict = (COSDictionary) annot.getSDFObj().getCOS();
        dict.setItem(COSName.P, mPage.getCOSObject());
        annots(true).add(dict);
    }

    void removeAnnot(COSDictionary dict) {
        COSArray annots = annots(false);
        if (annots != null) annots.removeObject(dict);
    }
}
