// Stand-in for PDFNet (com.pdftron, commercial, not served): one item of page content: a content
// stream operator read by ElementReader (over PDFBox's PDFStreamEngine), or an item made by
// ElementBuilder. ElementWriter writes it with PDFBox's ContentStreamWriter.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Element {
    public static final int e_null = 0, e_path = 1, e_text_begin = 2, e_text = 3, e_text_new_line = 4, e_text_newline = 4,
            e_text_end = 5, e_image = 6, e_inline_image = 7, e_shading = 8, e_form = 9, e_group_begin = 10,
            e_group_end = 11, e_marked_content_begin = 12, e_marked_content_end = 13;

    final int mType;
    final GState mGState = new GState();
    // operator as read from a content stream, with the resources its names refer to
    Operator mOperator;
    List<COSBase> mOperands;
    PDResources mResources;
    Matrix2D mCtmAfter;
    // text
    byte[] mTextData;
    String mText;
    Matrix2D mTextMatrix;
    Rect mBBox;
    double mPosAdjustment;
    // image, form, rect
    Image mImage;
    COSStream mXObject;
    List<Element> mChildren;
    double[] mRect;

    Element(int type) {
        mType = type;
    }

    public int getType() throws PDFNetException { return mType; }

    public GState getGState() throws PDFNetException { return mGState; }

    /**
     * Only text elements read from a page by ElementReader carry a box here; paths, images and
     * forms give null, while PDFNet computes a bounding box for those too.
     */
    public Rect getBBox() throws PDFNetException { return mBBox; }

    public double getPosAdjustment() throws PDFNetException { return mPosAdjustment; }

    public Obj getXObject() throws PDFNetException { return mXObject == null ? null : new Obj(mXObject, null); }

    public byte[] getTextData() throws PDFNetException { return mTextData; }

    public String getTextString() throws PDFNetException { return mText != null ? mText : decode(mTextData); }

    public void setTextData(byte[] data) throws PDFNetException {
        mTextData = data;
        mText = decode(data);
    }

    public Matrix2D getTextMatrix() throws PDFNetException {
        Matrix2D m = mTextMatrix == null ? new Matrix2D() : mTextMatrix;
        return new Matrix2D(m.getA(), m.getB(), m.getC(), m.getD(), m.getH(), m.getV());
    }

    public void setTextMatrix(Matrix2D matrix) throws PDFNetException { mTextMatrix = matrix; }

    private PDFont font() { return mGState.mFont == null ? null : mGState.mFont.getPDFont(); }

    private String decode(byte[] data) {
        if (data == null) return "";
        PDFont font = font();
        if (font == null) return new String(data, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
            while (in.available() > 0) {
                String unicode = font.toUnicode(font.readCode(in));
                if (unicode != null) text.append(unicode);
            }
        } catch (IOException e) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
        return text.toString();
    }

    /** Width of the text in text space, from the font's glyph widths. */
    public double getTextLength() throws PDFNetException {
        PDFont font = font();
        if (font == null || mTextData == null) return 0;
        double width = 0;
        try (ByteArrayInputStream in = new ByteArrayInputStream(mTextData)) {
            while (in.available() > 0) width += font.getWidth(font.readCode(in));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        return width / 1000 * mGState.mFontSize;
    }
}
