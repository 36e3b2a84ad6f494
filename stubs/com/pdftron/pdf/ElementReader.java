// Stand-in for PDFNet (com.pdftron, commercial, not served): reads a page's content as elements.
// PDFBox's PDFStreamEngine runs the content; each operator becomes an element, each shown string a
// text element with its text, matrices, font and bounding box, and each form XObject an e_form
// element whose content formBegin() opens.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.MoveText;
import org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading;
import org.apache.pdfbox.contentstream.operator.text.NextLine;
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextLeading;
import org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode;
import org.apache.pdfbox.contentstream.operator.text.SetTextRise;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class ElementReader {
    private final Deque<Iterator<Element>> mStack = new ArrayDeque<>();
    private Element mLast;

    public void begin(Page page) throws PDFNetException {
        Collector collector = new Collector();
        try {
            collector.processPage(page.getPDPage());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        mStack.clear();
        mStack.push(collector.mRoot.iterator());
    }

    /** The next element, or null at the end of the page or of the opened form. */
    public Element next() throws PDFNetException {
        Iterator<Element> it = mStack.peek();
        mLast = (it != null && it.hasNext()) ? it.next() : null;
        return mLast;
    }

    /** Opens the content of the form element last returned by next(); end() closes it. */
    public void formBegin() throws PDFNetException {
        if (mLast == null || mLast.mChildren == null) throw new PDFNetException("The current element is not a form");
        mStack.push(mLast.mChildren.iterator());
    }

    public void end() throws PDFNetException {
        if (!mStack.isEmpty()) mStack.pop();
    }

    public void destroy() throws PDFNetException {
        mStack.clear();
    }

    static Matrix2D toMatrix2D(Matrix m) {
        return new Matrix2D(m.getValue(0, 0), m.getValue(0, 1), m.getValue(1, 0), m.getValue(1, 1), m.getValue(2, 0), m.getValue(2, 1));
    }

    private static class Collector extends PDFStreamEngine {
        final List<Element> mRoot = new ArrayList<>();
        private final Deque<List<Element>> mLists = new ArrayDeque<>();
        private Operator mOperator;
        private List<COSBase> mOperands;
        private boolean mFormShown;
        private double mAdjustment;
        private Element mText;
        private StringBuilder mTextString;
        private double[] mBox;

        Collector() {
            mLists.push(mRoot);
            addOperator(new BeginText());
            addOperator(new EndText());
            addOperator(new Concatenate());
            addOperator(new Save());
            addOperator(new Restore());
            addOperator(new SetGraphicsStateParameters());
            addOperator(new SetMatrix());
            addOperator(new MoveText());
            addOperator(new MoveTextSetLeading());
            addOperator(new NextLine());
            addOperator(new SetCharSpacing());
            addOperator(new SetFontAndSize());
            addOperator(new SetTextHorizontalScaling());
            addOperator(new SetTextLeading());
            addOperator(new SetTextRenderingMode());
            addOperator(new SetTextRise());
            addOperator(new SetWordSpacing());
            addOperator(new ShowText());
            addOperator(new ShowTextAdjusted());
            addOperator(new ShowTextLine());
            addOperator(new ShowTextLineAndSpace());
            addOperator(new DrawObject());
        }

        private Matrix2D ctm() { return toMatrix2D(getGraphicsState().getCurrentTransformationMatrix()); }

        private Element element(int type) {
            Element element = new Element(type);
            element.mOperator = mOperator;
            element.mOperands = mOperands;
            element.mResources = getResources();
            element.mGState.mTransform = ctm();
            PDFont font = getGraphicsState().getTextState().getFont();
            element.mGState.mFont = font == null ? null : new Font(font);
            element.mGState.mFontSize = getGraphicsState().getTextState().getFontSize();
            mLists.peek().add(element);
            return element;
        }

        private static int typeOf(String name) {
            switch (name) {
                case "BT": return Element.e_text_begin;
                case "ET": return Element.e_text_end;
                case "Td": case "TD": case "T*": case "'": case "\"": return Element.e_text_new_line;
                case "Do": return Element.e_image;
                case "BI": return Element.e_inline_image;
                case "sh": return Element.e_shading;
                case "BMC": case "BDC": return Element.e_marked_content_begin;
                case "EMC": return Element.e_marked_content_end;
                // Each path operator becomes an element of its own here, so a path built with m, l
                // and f yields three e_path elements, whereas PDFNet returns a whole path, from
                // its construction to its painting operator, as one element.
                case "m": case "l": case "c": case "v": case "y": case "h": case "re": case "S": case "s": case "f":
                case "F": case "f*": case "B": case "B*": case "b": case "b*": case "n": case "W": case "W*":
                    return Element.e_path;
                // q and Q fall to e_null here, as do state operators such as cm, Tf or rg, and
                // each of them is still returned as an element; PDFNet reports q and Q as
                // e_group_begin and e_group_end.
                default: return Element.e_null;
            }
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            mOperator = operator;
            mOperands = new ArrayList<>(operands);
            String name = operator.getName();
            boolean show = name.equals("Tj") || name.equals("TJ") || name.equals("'") || name.equals("\"");
            if (name.equals("'") || name.equals("\"")) element(Element.e_text_new_line);
            mFormShown = false;
            mAdjustment = 0;
            super.processOperator(operator, operands);
            if (!show && !(name.equals("Do") && mFormShown)) {
                element(typeOf(name)).mCtmAfter = ctm();
            }
        }

        @Override
        protected void applyTextAdjustment(float tx, float ty) throws IOException {
            mAdjustment = tx;
            super.applyTextAdjustment(tx, ty);
        }

        @Override
        protected void showText(byte[] string) throws IOException {
            mText = element(Element.e_text);
            mText.mOperator = null;
            mText.mOperands = null;
            mText.mTextData = string;
            mText.mTextMatrix = toMatrix2D(getTextMatrix());
            mText.mPosAdjustment = mAdjustment;
            mTextString = new StringBuilder();
            mBox = null;
            super.showText(string);
            mText.mText = mTextString.toString();
            mText.mBBox = mBox == null ? null : Rect.of(mBox[0], mBox[1], mBox[2], mBox[3]);
            mText = null;
        }

        @Override
        protected void showGlyph(Matrix trm, PDFont font, int code, String unicode, Vector displacement) throws IOException {
            if (mText == null) return;
            mTextString.append(unicode != null ? unicode : "");
            PDFontDescriptor descriptor = font.getFontDescriptor();
            float ascent = descriptor != null && descriptor.getAscent() > 0 ? descriptor.getAscent() / 1000 : 0.75f;
            float descent = descriptor != null && descriptor.getDescent() < 0 ? descriptor.getDescent() / 1000 : -0.25f;
            float[][] corners = {{0, descent}, {displacement.getX(), descent}, {0, ascent}, {displacement.getX(), ascent}};
            for (float[] corner : corners) {
                double x = trm.getValue(0, 0) * corner[0] + trm.getValue(1, 0) * corner[1] + trm.getValue(2, 0);
                double y = trm.getValue(0, 1) * corner[0] + trm.getValue(1, 1) * corner[1] + trm.getValue(2, 1);
                if (mBox == null) mBox = new double[]{x, y, x, y};
                mBox[0] = Math.min(mBox[0], x); mBox[1] = Math.min(mBox[1], y);
                mBox[2] = Math.max(mBox[2], x); mBox[3] = Math.max(mBox[3], y);
            }
        }

        private Element formElement(PDFormXObject form) {
            mFormShown = true;
            Element element = element(Element.e_form);
            element.mXObject = form.getCOSObject();
            element.mChildren = new ArrayList<>();
            mLists.push(element.mChildren);
            return element;
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException {
            formElement(form);
            try {
                super.showForm(form);
            } finally {
                mLists.pop();
            }
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup group) throws IOException {
            formElement(group);
            try {
                super.showTransparencyGroup(group);
            } finally {
                mLists.pop();
            }
        }
    }
}
