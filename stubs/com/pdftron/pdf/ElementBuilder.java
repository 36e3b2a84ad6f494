// Stand-in for PDFNet (com.pdftron, commercial, not served): makes content items (text, image,
// form, group, rectangle) for ElementWriter. Text is encoded with the PDFBox font.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ElementBuilder {
    private Element mTextBegin;
    private Font mFont;
    private double mFontSize;

    public void reset() throws PDFNetException { mTextBegin = null; }

    public void destroy() throws PDFNetException { }

    public Element createTextBegin(Font font, double fontSize) throws PDFNetException {
        mFont = font;
        mFontSize = fontSize;
        mTextBegin = new Element(Element.e_text_begin);
        mTextBegin.mGState.mFont = font;
        mTextBegin.mGState.mFontSize = fontSize;
        return mTextBegin;
    }

    public Element createTextRun(String text) throws PDFNetException {
        Element run = new Element(Element.e_text);
        run.mGState.mFont = mFont;
        run.mGState.mFontSize = mFontSize;
        run.mText = text;
        try {
            run.mTextData = mFont.getPDFont().encode(text);
        } catch (IOException | IllegalArgumentException e) {
            run.mTextData = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        // without a text matrix the writer continues after the text written before
        run.mTextMatrix = (mTextBegin == null || mTextBegin.mTextMatrix == null) ? null : mTextBegin.getTextMatrix();
        return run;
    }

    public Element createUnicodeTextRun(String text) throws PDFNetException { return createTextRun(text); }

    public Element createTextNewLine() throws PDFNetException { return new Element(Element.e_text_new_line); }

    public Element createTextEnd() throws PDFNetException { return new Element(Element.e_text_end); }

    public Element createGroupBegin() throws PDFNetException { return new Element(Element.e_group_begin); }

    public Element createGroupEnd() throws PDFNetException { return new Element(Element.e_group_end); }

    /** A rectangle path (x, y, width, height) that is neither filled nor stroked. */
    public Element createRect(double x, double y, double width, double height) throws PDFNetException {
        Element rect = new Element(Element.e_path);
        rect.mRect = new double[]{x, y, width, height};
        return rect;
    }

    /** The image drawn in the unit square mapped by matrix. */
    public Element createImage(Image image, Matrix2D matrix) throws PDFNetException {
        Element element = new Element(Element.e_image);
        element.mImage = image;
        element.mGState.mTransform = matrix;
        return element;
    }

    public Element createForm(Obj form) throws PDFNetException {
        Element element = new Element(Element.e_form);
        element.mXObject = (COSStream) form.getCOS();
        return element;
    }
}
