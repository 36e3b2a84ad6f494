// Stand-in for PDFNet (com.pdftron, commercial, not served): an annotation, over its PDFBox
// dictionary. Appearances are built by PDFBox (constructAppearances); flattening draws the
// appearance form into the page content.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class Annot {
    public static final int e_Text = 0, e_Link = 1, e_FreeText = 2, e_Ink = 14, e_FileAttachment = 16, e_Widget = 19, e_Unknown = 27;
    public static final int e_normal = 0, e_rollover = 1, e_down = 2;
    // flags: bit (1 << flag) of the annotation's F entry
    public static final int e_invisible = 0, e_hidden = 1, e_print = 2, e_read_only = 6;

    public static class BorderStyle {
        public static final int e_solid = 0, e_dashed = 1, e_beveled = 2, e_inset = 3, e_underline = 4;
        final int mStyle;
        final double mWidth, mHRadius, mVRadius;

        public BorderStyle(int style, double width, double hRadius, double vRadius) throws PDFNetException {
            mStyle = style; mWidth = width; mHRadius = hRadius; mVRadius = vRadius;
        }
    }

    protected final Obj mObj;

    public Annot(Obj obj) {
        mObj = obj;
    }

    public COSDictionary dict() { return (COSDictionary) mObj.getCOS(); }

    public static COSDictionary newAnnot(String subtype, Rect rect) {
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.ANNOT);
        dict.setItem(COSName.SUBTYPE, COSName.getPDFName(subtype));
        dict.setItem(COSName.RECT, rect.toPDRectangle().getCOSArray());
        return dict;
    }

    public Obj getSDFObj() { return mObj; }

    public boolean isValid() { return mObj != null && mObj.getCOS() instanceof COSDictionary; }

    /**
     * Only Text, Link, FreeText, Ink, FileAttachment and Widget are told apart here. Any other
     * subtype, such as Square or Highlight, gives e_Unknown, whereas PDFNet returns a type of its
     * own for it.
     */
    public int getType() throws PDFNetException {
        String subtype = dict().getNameAsString(COSName.SUBTYPE);
        if (subtype == null) return e_Unknown;
        switch (subtype) {
            case "Text": return e_Text;
            case "Link": return e_Link;
            case "FreeText": return e_FreeText;
            case "Ink": return e_Ink;
            case "FileAttachment": return e_FileAttachment;
            case "Widget": return e_Widget;
            default: return e_Unknown;
        }
    }

    public Rect getRect() throws PDFNetException { return Rect.of(new PDRectangle((COSArray) dict().getDictionaryObject(COSName.RECT))); }

    public void setRect(Rect rect) throws PDFNetException { dict().setItem(COSName.RECT, rect.toPDRectangle().getCOSArray()); }

    /** The page from the P entry, else the page whose Annots hold this annotation; null if none. */
    public Page getPage() throws PDFNetException {
        PDFDoc doc = mObj.getDoc().getPDFDoc();
        COSBase p = dict().getDictionaryObject(COSName.P);
        for (PDPage page : doc.getPDDocument().getPages()) {
            COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
            if (page.getCOSObject() == p || (annots instanceof COSArray && ((COSArray) annots).indexOfObject(dict()) >= 0)) {
                return new Page(page, doc);
            }
        }
        return null;
    }

    public void setFlag(int flag, boolean value) throws PDFNetException {
        int flags = dict().getInt(COSName.F, 0);
        dict().setInt(COSName.F, value ? flags | (1 << flag) : flags & ~(1 << flag));
    }

    public void setColor(ColorPt color, int components) throws PDFNetException {
        COSArray array = new COSArray();
        for (int i = 0; i < components; i++) array.add(new COSFloat((float) color.get(i)));
        dict().setItem(COSName.C, array);
    }

    public void setBorderStyle(BorderStyle style) throws PDFNetException {
        COSDictionary bs = new COSDictionary();
        bs.setItem(COSName.TYPE, COSName.getPDFName("Border"));
        bs.setFloat(COSName.W, (float) style.mWidth);
        bs.setName(COSName.S, new String[]{"S", "D", "B", "I", "U"}[style.mStyle]);
        dict().setItem(COSName.BS, bs);
        COSArray border = new COSArray();
        border.setFloatArray(new float[]{(float) style.mHRadius, (float) style.mVRadius, (float) style.mWidth});
        dict().setItem(COSName.BORDER, border);
    }

    public void setContents(String contents) throws PDFNetException { dict().setString(COSName.CONTENTS, contents); }

    public String getContents() throws PDFNetException {
        String contents = dict().getString(COSName.CONTENTS);
        return contents == null ? "" : contents;
    }

    public void setDate(Date date) throws PDFNetException { dict().setString(COSName.M, date.toPdfString()); }

    public void setAppearance(Obj stream) throws PDFNetException { setAppearance(stream, e_normal, null); }

    public void setAppearance(Obj stream, int state, String subkey) throws PDFNetException {
        COSDictionary ap = (COSDictionary) dict().getDictionaryObject(COSName.AP);
        if (ap == null) {
            ap = new COSDictionary();
            dict().setItem(COSName.AP, ap);
        }
        COSName key = state == e_rollover ? COSName.R : state == e_down ? COSName.D : COSName.N;
        if (subkey == null) {
            ap.setItem(key, stream.getCOS());
        } else {
            COSBase states = ap.getDictionaryObject(key);
            if (!(states instanceof COSDictionary) || states instanceof COSStream) {
                states = new COSDictionary();
                ap.setItem(key, states);
            }
            ((COSDictionary) states).setItem(subkey, stream.getCOS());
        }
    }

    /** Lets PDFBox rebuild the appearance of markup annotations (ink, free text); widgets through their field. */
    public void refreshAppearance() throws PDFNetException {
        // Annotations other than widgets, ink and free text are rebuilt only when they have no AP
        // entry, so an existing appearance of, say, a square annotation is left as it is, whereas
        // PDFNet regenerates it.
        try {
            if (getType() == e_Widget) {
                new Field(mObj).refreshAppearance();
            } else if (getType() == e_Ink || getType() == e_FreeText || dict().getDictionaryObject(COSName.AP) == null) {
                PDAnnotation.createAnnotation(dict()).constructAppearances(mObj.getDoc().getPDFDoc().getPDDocument());
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Draws the normal appearance into the page content and removes the annotation from the page. */
    public void flatten(Page page) throws PDFNetException {
        try {
            PDAnnotation annotation = PDAnnotation.createAnnotation(dict());
            PDAppearanceStream appearance = annotation.getNormalAppearanceStream();
            int flags = dict().getInt(COSName.F, 0);
            boolean hidden = (flags & ((1 << e_hidden) | (1 << e_invisible))) != 0;
            if (appearance != null && !hidden && appearance.getBBox() != null) {
                PDRectangle rect = annotation.getRectangle();
                Rectangle2D box = appearance.getBBox().transform(appearance.getMatrix()).getBounds2D();
                if (box.getWidth() > 0 && box.getHeight() > 0) {
                    AffineTransform at = AffineTransform.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
                    at.scale(rect.getWidth() / box.getWidth(), rect.getHeight() / box.getHeight());
                    at.translate(-box.getX(), -box.getY());
                    PDPage pdPage = page.getPDPage();
                    try (PDPageContentStream out = new PDPageContentStream(mObj.getDoc().getPDFDoc().getPDDocument(), pdPage,
                            PDPageContentStream.AppendMode.APPEND, true, true)) {
                        out.saveGraphicsState();
                        out.transform(new Matrix(at));
                        out.drawForm(new PDFormXObject(appearance.getCOSObject()));
                        out.restoreGraphicsState();
                    }
                }
            }
            page.removeAnnot(dict());
            if (annotation instanceof PDAnnotationWidget) dict().removeItem(COSName.P);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
