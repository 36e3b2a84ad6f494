package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.ColorSpace;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Font;
import com.pdftron.pdf.GState;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.TypewriterAnnotationMissingFontException;
import com.evberel.signature.WorkstepDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Builds a FreeText annotation of type TextTypeWriter. It carries a hand-written appearance stream
 * plus DS (default style) and RC (rich text) strings that describe the same font, size, style and
 * colour.
 */
public class TypewriterAnnotationConfiguration extends AnnotationConfiguration {

    /**
     * Name of the person that has added the annotation
     */
     private String mName;

    /**
     * The position of the added text field is saved as a rectangles.
     * The rectangle is defined by the top left as well as lower right corner
     */
    private Rect mPosition;

    /**
     * Text field content (multi line text)
     */
    private String mText;

    /**
     * Text alignment
     */
    private Layout.Alignment mTextAlign = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Font of the typewriter text field
     */
    private TypewriterAnnotationFont mTextFont;

    /**
     * The date of the annotation.
     */
    private Date mLocalTimeInUtc;

    /**
     * Standard constructor of typewriter annotation info object
     *
     * @param position    The position of the added text field. The rectangle is defined by the top left as well as lower right corner
     * @param text        Text field content
     * @param textAlign   Text alignment
     * @param description Text Font description
     * @param name        person that has added the annotation
     * @param date        The date of the annotation
     */
    public TypewriterAnnotationConfiguration(Rect position, String text, Layout.Alignment textAlign, TypewriterAnnotationFont description, String name, Date date) {
        mPosition = position;
        mText = text;
        mTextAlign = textAlign;
        mTextFont = description;
        mName = name;
        mLocalTimeInUtc = date;
    }

    //region property accessors

    /**
     * Position of the added text field
     * The rectangle is defined by the top left as well as lower right corner
     */
    public Rect getPosition() {
        return mPosition;
    }

    public void setPosition(Rect position) {
        mPosition = position;
    }

    /**
     * set position by rectangles points
     * */
    public void setPosition(double x1, double y1, double x2, double y2) {
        try {
            mPosition = new Rect(x1, y1, x2, y2);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }
    /**
     * Text field content
     */
    public void setText(String value) {
        this.mText = value;
    }

    /**
     * Text field content
     */
    public String getText() {
        return mText;
    }

    /**
     * Text alignment
     */
    public void setTextAlign(Layout.Alignment value) {
        this.mTextAlign = value;
    }

    /**
     * Text alignment
     */
    public Layout.Alignment getTextAlign() {
        return mTextAlign;
    }

    /**
     * Font of the typewriter text field
     */
    public void setTextFont(TypewriterAnnotationFont value) {
        this.mTextFont = value;
    }

    /**
     * Font of the typewriter text field
     */
    public TypewriterAnnotationFont getTextFont() {
        return mTextFont;
    }

    /**
     * person that has added the annotation
     * */
    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    //endregion

    //region interface implementation

    /**
     * Add typewriter annotation to a PDF document
     *
     * @param document The document the annotation is added to
     */
    @Override
    public void AddAnnotationToPdf(PDFDoc document, WorkstepDocument workstepDocument) throws PDFNetException, PdfPageDoesNotExistException, TypewriterAnnotationMissingFontException, ArgumentOutOfRangeException {
        if (document == null) {
            return;
        }
        final Page page = document.getPage(this.mPageNumber);

        if (page == null) {
            throw new PdfPageDoesNotExistException(this.mPageNumber);
        }

        if (mTextFont == null) {
            throw new TypewriterAnnotationMissingFontException();
        }

        // Works on a copy, so normalize and rotation never alter mPosition. After normalize, x1 <=
        // x2 and y1 <= y2.
        Rect annotRect = new Rect(mPosition.getX1(), mPosition.getY1(), mPosition.getX2(), mPosition.getY2());
        annotRect.normalize();
        // Width is taken before GetRotationRect and is the wrap limit for every line, so it stays
        // in the text's own direction.
        double annotWidth = annotRect.getWidth();

        // If the rotation lookup throws ArgumentOutOfRangeException, the normalized, unrotated
        // rectangle is used.
        try {
            annotRect = PdfNetUtils.GetRotationRect(page, annotRect);
        } catch (ArgumentOutOfRangeException e) {
            e.printStackTrace();
        }
        annotRect.getHeight();


        /// Create the base typewriter annotation
        final FreeText annotation = FreeText.create(document, annotRect);
        // Create the default text appearance XObject to associate with the annotation.
        final ElementWriter writer = new ElementWriter();
        final ElementBuilder builder = new ElementBuilder();

        writer.begin(document);

        // Create a new/empty text content element
        builder.reset();
        final Font font = mTextFont.toTrueCIDFont(document);
        final Element textElement = builder.createTextBegin(font, mTextFont.getFontSize());
        ColorPt textColorPt = mTextFont.getColorPt();
        double ascent = Math.abs(font.getAscent());
        // Font ascent is in 1/1000 text-space units, so it is scaled by the font size. Example:
        // ascent 900 at 12 pt gives 10.8.
        final double ascentHeight = (ascent / 1000) * mTextFont.getFontSize();

        final Matrix2D textMatrix = new Matrix2D(1, 0, 0, 1, 1, 1);
        // Page rotation is 0 to 3 quarter turns. Each case starts at the rectangle corner that
        // reads as top-left once the page is turned, then moves one ascent inward so the first
        // line's glyphs stay inside the box. Any other value throws.
        switch (page.getRotation()) {
            case Page.e_0:
                textMatrix.translate(annotRect.getX1(), annotRect.getY2() - ascentHeight);
                break;
            case Page.e_90:
                textMatrix.translate(annotRect.getX1() + ascentHeight, annotRect.getY1());
                break;
            case Page.e_180:
                textMatrix.translate(annotRect.getX2(), annotRect.getY1() + ascentHeight);
                break;
            case Page.e_270:
                textMatrix.translate(annotRect.getX2() - ascentHeight, annotRect.getY2());
                break;
            default:
                throw new ArgumentOutOfRangeException();
        }

        // PDF's y - axis increase from the lower-left corner
        textElement.setTextMatrix(PdfNetUtils.updateRotationMatrix(page, textMatrix));

        final GState gState = textElement.getGState();
        // Leading is font size + 1, e.g. 12 pt gives 13. writeText uses the same value per line,
        // so both must stay equal.
        float annotTextLineHeight = (float) (mTextFont.getFontSize() + 1);
        gState.setLeading(annotTextLineHeight);
        // Fill colour is DeviceRGB, fed from getColorPt's 0..1 components.
        gState.setFillColorSpace(ColorSpace.createDeviceRGB());
        gState.setFillColor(textColorPt);

        // Opens the text object. Every run up to createTextEnd belongs to it.
        writer.writeElement(textElement);


        // Write the text line by line, wrapping words that exceed the annotation width.
        if (!TextUtils.isEmpty(mText)) {
            Element tElm;
            // Splits on \n or \r\n. A lone \r stays in the text, and String.split drops trailing
            // empty lines.
            final String[] lines = mText.split("\\r?\\n");
            //need to split by line breaks
            String text = "";
            int line = 0;
            for (int i = 0; i < lines.length; i++) {
                // Every source line after the first emits a newline and advances the line counter,
                // so explicit breaks move down one leading.
                if (i > 0) {
                    text = "";
                    // \n Delimiter in the text
                    tElm = builder.createTextNewLine();
                    writer.writeElement(tElm);
                    line++;
                }
                // Splits on single spaces, so consecutive spaces yield empty words.
                String[] words = lines[i].split(" ");
                for (int w = 0; w < words.length; w++) {
                    boolean isLast = w == words.length - 1;
                    String word = words[w];
                    // A space is inserted only between words, never before the first word of a
                    // line.
                    String lineText = (w == 0 || text.length() <= 0)
                            ? text
                            : text + " ";
                    String candidate = lineText + word;

                    tElm = builder.createUnicodeTextRun(candidate);
                    // Reaching the width exactly (>=) already counts as overflow.
                    if (tElm.getTextLength() >= annotWidth) {

                        //the word is to long to fit this line. So we need to split the word in more than 1 line
                        if (word != null && word.equals(candidate)) {
                            String tmp = "";
                            for (int charIndex = 0; charIndex <word.length() ; charIndex++) {
                                tmp+=word.charAt(charIndex);
                                Element tmpText = builder.createUnicodeTextRun(tmp);
                                if (tmpText.getTextLength() >= annotWidth) {
                                    int wordOffset= charIndex;
                                    if (wordOffset == 0){
                                        wordOffset++;
                                    }
                                    text = word.substring(0, wordOffset);
                                    words[w] = word.substring(wordOffset);
                                    break;
                                }
                            }
                        }

                        // The candidate does not fit: write the text collected so far and start a new line
                        writeText(page, builder, writer, text, annotWidth, line, annotTextLineHeight);
                        tElm = builder.createTextNewLine();
                        writer.writeElement(tElm);
                        line++;

                        if (!TextUtils.isEmpty(word)) {
                            w--;
                            text = "";
                            continue;
                        }
                    } else {
                        // A fitting word that is not the last one is only accumulated. Output
                        // happens on overflow or at the last word of a source line.
                        if (!isLast) {
                            text = candidate;
                            continue;
                        }

                        writeText(page, builder, writer, candidate, annotWidth, line, annotTextLineHeight);
                    }
                    text = "";
                }
            }
        }


        writer.flush();

        // Create a richtext string.
        StringBuilder richText = new StringBuilder();
        richText.append("<?xml version=\"1.0\"?>");
        richText.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:APIVersion=\"Acrobat:9.5.3\" xfa:spec=\"2.0.2\"");
        richText.append("  style=\"font-family:");// Text style.

        // DS is built alongside RC. Only DS gets text-align, and it starts with "font:". Only RC
        // gets font-family and font-stretch.
        StringBuilder style = new StringBuilder();
        style.append("font: ");
        style.append(mTextFont.getFontFamilyName());
        richText.append(mTextFont.getFontFamilyName());

        style.append("; font-size: ");
        richText.append("; font-size: ");

        style.append(String.valueOf(mTextFont.getFontSize()));
        richText.append(String.valueOf(mTextFont.getFontSize()));

        style.append("pt; font-weight: ");
        richText.append("pt; font-weight: ");

        style.append(mTextFont.isFontStyleBold() ? "bold" : "normal");
        richText.append(mTextFont.isFontStyleBold() ? "bold" : "normal");

        style.append("; font-style: ");
        richText.append("; font-style: ");

        style.append(mTextFont.isFontStyleItalic() ? "italic" : "normal");
        richText.append(mTextFont.isFontStyleItalic() ? "italic" : "normal");

        style.append("; text-align: ");

        switch (mTextAlign) {
            case ALIGN_CENTER: {
                style.append("Center");
                break;
            }
            case ALIGN_OPPOSITE: {
                style.append("Right");
                break;
            }
            default: {
                style.append("Left");
            }
        }

        // Each channel is padded to two hex digits: 10 gives "a", then ("00"+"a").substring(1) =
        // "0a"; 255 gives "ff".
        String redColorValue = Integer.toHexString(Color.red(mTextFont.getTextColor()));
        String greenColorValue = Integer.toHexString(Color.green(mTextFont.getTextColor()));
        String blueColorValue = Integer.toHexString(Color.blue(mTextFont.getTextColor()));
        style.append("; color:#")
                .append(("00" + redColorValue).substring(redColorValue.length()))
                .append(("00" + greenColorValue).substring(greenColorValue.length()))
                .append(("00" + blueColorValue).substring(blueColorValue.length()));

        richText.append("; color:#")
                .append(("00" + redColorValue).substring(redColorValue.length()))
                .append(("00" + greenColorValue).substring(greenColorValue.length()))
                .append(("00" + blueColorValue).substring(blueColorValue.length()))
                .append("; font-stretch:normal\">");

        // HTML-encodes the text so characters like < or & in it keep the XHTML body well formed.
        richText.append("<p>").append(mText == null ? "" : TextUtils.htmlEncode(mText)).append("</p>");
        richText.append("</body>");


        final String dsString = style.toString();
        final String rtString = richText.toString();

        // Set the annotation attributes based on the specified text field value.
        final Obj annotObj = annotation.getSDFObj();
        annotObj.putName("Type", "TextTypeWriter");
        annotObj.putString("DS", dsString);
        annotObj.putString("RC", rtString);
        annotObj.putString("NM", TextUtils.isEmpty(mName) ? "" : mName);
        // DA is removed; styling is carried by DS, RC and the appearance stream built here.
        annotObj.erase("DA");

        // The text object must be closed before writer.end() returns the stream.
        final Element tElm = builder.createTextEnd();
        writer.writeElement(tElm);

        annotation.setContents(mText);
        annotation.setBorderStyle(new Annot.BorderStyle(Annot.BorderStyle.e_solid, 0, 0, 0));
        annotation.setIntentName(FreeText.e_FreeTextTypeWriter);

        // The stream returned by end() is made a Form XObject whose BBox equals the annotation
        // rectangle.
        Obj apObj = writer.end();

        final Rect rect = annotation.getRect();

        apObj.putName("Subtype", "Form");
        apObj.putNumber("FormType", 1.0);
        apObj.putName("Type", "XObject");
        apObj.putRect("BBox", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());

        annotation.setAppearance(apObj);

        annotation.setFlag(Annot.e_read_only, true);

        // Converts to UTC fields. Changing the zone after setTime keeps the instant and recomputes
        // fields. MONTH is 0-based, hence +1.
        if (mLocalTimeInUtc != null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(mLocalTimeInUtc);
            calendar.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
            annotation.setDate(new com.pdftron.pdf.Date((short) calendar.get(Calendar.YEAR), (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND)));
        }
        // The annotation is appended only after its appearance and attributes are complete.
        page.annotPushBack(annotation);
    }

    /**
     * Writes one run, shifted along the line by alignment and across lines by line * lineHeight
     * (the leading). ALIGN_NORMAL keeps offset 0. Centre example: width 200, text 120 gives 40.
     * Text wider than the box gives a negative offset.
     */
    private void writeText(Page page, ElementBuilder builder, ElementWriter writer, String text, double annotWidth, int line, float lineHeight) throws PDFNetException, ArgumentOutOfRangeException {
        double linePosOffset = 0;
        double wordLength;
        final Element tElm = builder.createUnicodeTextRun(text);
        Matrix2D boxLineTextMatrix = tElm.getTextMatrix();
        Matrix2D boxLineTextMatrixTmp = new Matrix2D(boxLineTextMatrix.getA(), boxLineTextMatrix.getB(), boxLineTextMatrix.getC(), boxLineTextMatrix.getD(), boxLineTextMatrix.getH(), boxLineTextMatrix.getV());

        switch (mTextAlign) {
            case ALIGN_CENTER: {
                wordLength = (annotWidth - tElm.getTextLength()) / 2.0;
                linePosOffset += wordLength;
                break;
            }
            case ALIGN_OPPOSITE: {
                linePosOffset = annotWidth - tElm.getTextLength();
                break;
            }
        }

        double lineOffset = (line * lineHeight);
        translate(page, linePosOffset, lineOffset, boxLineTextMatrix);
        tElm.setTextMatrix(boxLineTextMatrix);

        // Write out the text string.
        writer.writeElement(tElm);

        // Puts back the matrix copy taken before the translation.
        tElm.setTextMatrix(boxLineTextMatrixTmp);
    }

    /**
     * Maps (along-line, down-lines) offsets to page axes per rotation. At rotation 0, line 2 with
     * leading 13 moves y by -26. Other rotation values throw.
     */
    private void translate(Page page, double linePosOffset, double lineOffset, Matrix2D textMatrix) throws ArgumentOutOfRangeException, PDFNetException {
        switch (page.getRotation()) {
            case Page.e_0:
                textMatrix.translate(linePosOffset, -lineOffset);
                break;
            case Page.e_90:
                textMatrix.translate(lineOffset, linePosOffset);
                break;
            case Page.e_180:
                textMatrix.translate(-linePosOffset, lineOffset);
                break;
            case Page.e_270:
                textMatrix.translate(-lineOffset, -linePosOffset);
                break;
            default:
                throw new ArgumentOutOfRangeException();
        }
    }


//endregion
}
