// Stand-in for PDFNet (com.pdftron, commercial, not served): a font, over PDFBox's PDFont (standard 14
// fonts, embedded TrueType as Type0/CID, or a font dictionary of the document).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;
import java.io.InputStream;

public class Font {
    public static final int e_times_roman = 0, e_times_bold = 1, e_times_italic = 2, e_times_bolditalic = 3,
            e_helvetica = 4, e_helvetica_bold = 5, e_helvetica_oblique = 6, e_helvetica_boldoblique = 7,
            e_courier = 8, e_courier_bold = 9, e_courier_oblique = 10, e_courier_boldoblique = 11,
            e_symbol = 12, e_zapf_dingbats = 13;
    private static final PDType1Font[] STANDARD = {PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC,
            PDType1Font.TIMES_BOLD_ITALIC, PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD, PDType1Font.HELVETICA_OBLIQUE,
            PDType1Font.HELVETICA_BOLD_OBLIQUE, PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE,
            PDType1Font.COURIER_BOLD_OBLIQUE, PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS};

    private final PDFont mFont;

    Font(PDFont font) {
        mFont = font;
    }

    public Font(Obj fontDict) throws PDFNetException {
        try {
            mFont = PDFontFactory.createFont((COSDictionary) fontDict.getCOS());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public PDFont getPDFont() { return mFont; }

    /**
     * The doc argument is ignored and one of PDFBox's shared standard font objects is returned;
     * PDFNet creates the font object inside the given document.
     */
    public static Font create(PDFDoc doc, int type) throws PDFNetException { return new Font(STANDARD[type]); }

    public static Font createCIDTrueTypeFont(PDFDoc doc, InputStream stream, boolean embed, boolean subset) throws PDFNetException {
        try {
            // The embed argument is ignored, and PDType0Font.load always embeds the font; PDFNet
            // leaves the font unembedded when embed is false.
            return new Font(PDType0Font.load(doc.getPDDocument(), stream, subset));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public String getName() throws PDFNetException { return mFont.getName(); }

    public boolean isEmbedded() throws PDFNetException { return mFont.isEmbedded(); }

    /** Ascent in 1/1000 text space units. */
    public double getAscent() throws PDFNetException {
        PDFontDescriptor descriptor = mFont.getFontDescriptor();
        return descriptor != null ? descriptor.getAscent() : 750;
    }

    public long getEmbeddedFontBufSize() throws PDFNetException {
        PDFontDescriptor descriptor = mFont instanceof PDType0Font
                ? ((PDType0Font) mFont).getDescendantFont().getFontDescriptor() : mFont.getFontDescriptor();
        if (descriptor == null) return 0;
        PDStream file = descriptor.getFontFile2() != null ? descriptor.getFontFile2()
                : descriptor.getFontFile() != null ? descriptor.getFontFile() : descriptor.getFontFile3();
        if (file == null) return 0;
        return file.getCOSObject().getLength();
    }
}
