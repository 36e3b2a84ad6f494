// Stand-in for PDFNet (com.pdftron, commercial, not served): writes elements as content stream
// operators (PDFBox's ContentStreamWriter) onto a page (appended, the old content kept in q/Q) or
// into a new form XObject stream. Text is placed with an explicit Tm that carries any change made
// to the element's transform; read operators are copied with the resources they name.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

public class ElementWriter {
    private static final String[] RESOURCE_KINDS = {"Font", "XObject", "ExtGState", "ColorSpace", "Pattern", "Shading", "Properties"};

    private PDDocument mDoc;
    private SDFDoc mSdfDoc;
    private PDPage mPage;
    private COSStream mForm;
    private PDResources mResources;
    private ByteArrayOutputStream mBytes;
    private ContentStreamWriter mOut;
    private Matrix2D mCtm;
    private final Deque<Matrix2D> mCtmStack = new ArrayDeque<>();
    private PDFont mFont;
    // where the text written last ends, for text runs that have no text matrix of their own
    private Matrix2D mTextEnd = new Matrix2D();
    private double mFontSize;
    private final Set<COSBase> mMerged = Collections.newSetFromMap(new IdentityHashMap<>());

    private void start(PDDocument doc, SDFDoc sdfDoc, PDResources resources) {
        mDoc = doc;
        mSdfDoc = sdfDoc;
        mResources = resources;
        mBytes = new ByteArrayOutputStream();
        mOut = new ContentStreamWriter(mBytes);
        mCtm = new Matrix2D();
        mCtmStack.clear();
        mFont = null;
        mMerged.clear();
    }

    public void begin(Page page) throws PDFNetException {
        mPage = page.getPDPage();
        mForm = null;
        PDResources resources = mPage.getResources();
        if (resources == null) {
            resources = new PDResources();
            mPage.setResources(resources);
        }
        start(page.getDoc().getPDDocument(), page.getDoc().getSDFDoc(), resources);
    }

    /** Writes into a new stream, which end() returns. */
    public void begin(PDFDoc doc) throws PDFNetException {
        mPage = null;
        mForm = doc.getPDDocument().getDocument().createCOSStream();
        start(doc.getPDDocument(), doc.getSDFDoc(), new PDResources());
    }

    /**
     * The compress flag is ignored here, since end() always writes the stream with FlateDecode;
     * PDFNet leaves the content uncompressed when the flag is false.
     */
    public void begin(SDFDoc doc, boolean compress) throws PDFNetException {
        begin(doc.getPDFDoc());
    }

    private void write(Object... tokens) throws IOException {
        for (Object token : tokens) {
            if (token instanceof Operator) mOut.writeToken((Operator) token);
            else if (token instanceof Number) mOut.writeToken(new COSFloat(((Number) token).floatValue()));
            else mOut.writeToken((COSBase) token);
        }
    }

    private void writeMatrix(Matrix2D m, String operator) throws IOException {
        write(m.getA(), m.getB(), m.getC(), m.getD(), m.getH(), m.getV(), Operator.getOperator(operator));
    }

    /** Copies the entries of the resources the element's operators name (names already present are kept). */
    private void merge(PDResources source) {
        if (source == null || source.getCOSObject() == mResources.getCOSObject() || !mMerged.add(source.getCOSObject())) return;
        for (String kind : RESOURCE_KINDS) {
            COSBase from = source.getCOSObject().getDictionaryObject(kind);
            if (!(from instanceof COSDictionary)) continue;
            COSDictionary to = (COSDictionary) mResources.getCOSObject().getDictionaryObject(kind);
            if (to == null) {
                to = new COSDictionary();
                mResources.getCOSObject().setItem(kind, to);
            }
            for (COSName name : ((COSDictionary) from).keySet()) {
                if (!to.containsKey(name)) to.setItem(name, ((COSDictionary) from).getItem(name));
            }
        }
    }

    private void setFont(Font font, double size) throws IOException {
        if (font == null || (font.getPDFont() == mFont && size == mFontSize)) return;
        write(mResources.add(font.getPDFont()), size, Operator.getOperator("Tf"));
        mFont = font.getPDFont();
        mFontSize = size;
    }

    /** The text matrix that shows the text where the element's transform puts it, under the current CTM. */
    private Matrix2D textMatrix(Element element) throws PDFNetException {
        Matrix2D tm = element.mTextMatrix != null ? element.getTextMatrix() : mTextEnd;
        try {
            return mCtm.inverse().multiply(element.mGState.mTransform).multiply(tm);
        } catch (PDFNetException e) {
            return tm;
        }
    }

    public void writeElement(Element element) throws PDFNetException {
        try {
            GState gs = element.mGState;
            switch (element.mType) {
                case Element.e_text:
                    merge(element.mResources);
                    setFont(gs.mFont, gs.mFontSize);
                    writeMatrix(textMatrix(element), "Tm");
                    write(new COSString(element.mTextData), Operator.getOperator("Tj"));
                    Matrix2D tm = element.mTextMatrix != null ? element.getTextMatrix() : mTextEnd;
                    mTextEnd = tm.multiply(new Matrix2D(1, 0, 0, 1, element.getTextLength(), 0));
                    return;
                case Element.e_group_begin:
                    write(Operator.getOperator("q"));
                    writeMatrix(mCtm.inverse().multiply(gs.mTransform), "cm");
                    mCtmStack.push(mCtm);
                    mCtm = gs.mTransform;
                    return;
                case Element.e_group_end:
                    write(Operator.getOperator("Q"));
                    if (!mCtmStack.isEmpty()) mCtm = mCtmStack.pop();
                    return;
                case Element.e_image:
                case Element.e_form:
                    if (element.mOperator == null) {
                        writePlacedElement(element);
                        return;
                    }
                    break;
                case Element.e_path:
                    if (element.mRect != null) {
                        double[] r = element.mRect;
                        // A rectangle path is always ended with n, so in this stub it is never
                        // filled or stroked; PDFNet paints a path according to the element's fill
                        // and stroke settings.
                        write(r[0], r[1], r[2], r[3], Operator.getOperator("re"), Operator.getOperator("n"));
                        return;
                    }
                    break;
            }
            if (element.mOperator == null) {
                // items made by ElementBuilder
                switch (element.mType) {
                    case Element.e_text_begin:
                        write(Operator.getOperator("BT"));
                        mFont = null;
                        setFont(gs.mFont, gs.mFontSize);
                        if (gs.mFillColor != null) {
                            // The fill colour is always written with rg from its first three
                            // components, that is as RGB, whatever colour space was set; PDFNet
                            // writes the colour in the element's fill colour space.
                            write(gs.mFillColor.get(0), gs.mFillColor.get(1), gs.mFillColor.get(2), Operator.getOperator("rg"));
                        }
                        if (!Double.isNaN(gs.mLeading)) write(gs.mLeading, Operator.getOperator("TL"));
                        if (element.mTextMatrix != null) writeMatrix(textMatrix(element), "Tm");
                        break;
                    case Element.e_text_new_line: write(Operator.getOperator("T*")); break;
                    case Element.e_text_end: write(Operator.getOperator("ET")); break;
                }
                return;
            }
            // an operator read from a content stream
            merge(element.mResources);
            String name = element.mOperator.getName();
            if (name.equals("'") || name.equals("\"")) {
                if (name.equals("\"")) {
                    write(element.mOperands.get(0), Operator.getOperator("Tw"), element.mOperands.get(1), Operator.getOperator("Tc"));
                }
                write(Operator.getOperator("T*"));
                return;
            }
            for (COSBase operand : element.mOperands) write(operand);
            write(element.mOperator);
            if (name.equals("Tf")) {
                mFont = gs.mFont == null ? null : gs.mFont.getPDFont();
                mFontSize = gs.mFontSize;
            }
            if (element.mCtmAfter != null) mCtm = element.mCtmAfter;
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** An image or form drawn with the element's transform, in its own q/Q. */
    public void writePlacedElement(Element element) throws PDFNetException {
        try {
            COSName name = element.mImage != null ? mResources.add(element.mImage.getPDImage())
                    : mResources.add(new PDFormXObject(element.mXObject));
            write(Operator.getOperator("q"));
            writeMatrix(element.mGState.mTransform, "cm");
            write(name, Operator.getOperator("Do"), Operator.getOperator("Q"));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /**
     * Does nothing in this stub because all content stays buffered until end(); PDFNet's flush
     * writes out the pending elements.
     */
    public void flush() throws PDFNetException { }

    /** Finishes the content; returns the new stream (for a page, the appended content stream). */
    public Obj end() throws PDFNetException {
        try {
            COSStream stream = mForm != null ? mForm : mDoc.getDocument().createCOSStream();
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                if (mPage != null && mPage.hasContents()) out.write("Q\n".getBytes());
                mBytes.writeTo(out);
            }
            if (mForm != null) {
                mForm.setItem(COSName.RESOURCES, mResources.getCOSObject());
            } else if (!mPage.hasContents()) {
                mPage.setContents(new PDStream(stream));
            } else {
                // the old content runs inside q ... Q, so its graphics state does not reach the new content
                COSStream save = mDoc.getDocument().createCOSStream();
                try (OutputStream out = save.createOutputStream()) {
                    out.write("q\n".getBytes());
                }
                COSBase old = mPage.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                COSArray contents = new COSArray();
                contents.add(save);
                if (old instanceof COSArray) contents.addAll((COSArray) old);
                else contents.add(old);
                contents.add(stream);
                mPage.getCOSObject().setItem(COSName.CONTENTS, contents);
            }
            return new Obj(stream, mSdfDoc);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /**
     * Releases nothing in this stub; PDFNet's destroy frees the native writer.
     */
    public void destroy() throws PDFNetException { }
}
