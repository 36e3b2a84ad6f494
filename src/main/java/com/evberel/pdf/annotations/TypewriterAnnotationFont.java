package com.evberel.pdf.annotations;

import android.graphics.Color;

import java.io.InputStream;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.Font;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;
import com.evberel.helper.AppContext;
import com.evberel.helper.Fonts;
import com.evberel.signature_sdk.R;

/**
 * Font description for typewriter text. Converts to a PDFNet Font and reuses a matching font
 * already embedded in the document.
 */
public class TypewriterAnnotationFont {

    /**
     * Color of the typewriter text field
     */
    private int mTextColor;
    /**
     * Family name of the typewriter text field
     */
    private String mFontFamilyName;
    /**
     * Font size of the typewriter text field
     */
    private double mFontSize;
    /**
     * Determines if the font is bold
     */
    private boolean mFontStyleBold;
    /**
     * Determines if the font is italic
     */
    private boolean mFontStyleItalic;

    /**
     * Constructor of typewriter font object
     *
     * @param fontSize        Font size of the typewriter text field
     * @param fontFamilyName  Family name of the typewriter text field
     * @param textColor       Color of the typewriter text field
     * @param fontStyleBold   Determines if the font is bold
     * @param fontStyleItalic Determines if the font is italic
     */
    public TypewriterAnnotationFont(int textColor, String fontFamilyName, double fontSize, boolean fontStyleBold, boolean fontStyleItalic) {
        mTextColor = textColor;
        mFontFamilyName = fontFamilyName;
        mFontSize = fontSize;
        mFontStyleBold = fontStyleBold;
        mFontStyleItalic = fontStyleItalic;
    }

    //region property accessors

    /**
     * Color of the typewriter text field
     */
    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int value) {
        this.mTextColor = value;
    }

    /**
     * Family name of the typewriter text field
     */
    public String getFontFamilyName() {
        return mFontFamilyName;
    }

    public void setFontFamilyName(String value) {
        this.mFontFamilyName = value;
    }

    /**
     * Font size of the typewriter text field
     */
    public double getFontSize() {
        return mFontSize;
    }

    public void setFontSize(double value) {
        this.mFontSize = value;
    }

    /**
     * Determines if the font is bold
     */
    public boolean isFontStyleBold() {
        return mFontStyleBold;
    }

    public void setFontStyleBold(boolean value) {
        this.mFontStyleBold = value;
    }

    /**
     * Determines if the font is italic
     */
    public boolean isFontStyleItalic() {
        return mFontStyleItalic;
    }

    public void setFontStyleItalic(boolean value) {
        this.mFontStyleItalic = value;
    }

//endregion

    /**
     * Converts a TrueType font description to a PDF font object
     *
     * @param document The document the font is added to
     * @return The PDF font object that was created
     */
    public Font toTrueCIDFont(PDFDoc document) {
        Font retVal;
        Font doc_font;

        // The raw font resource is chosen from family, bold and italic.
        int fontResId = Fonts.getFontResId(mFontFamilyName, mFontStyleBold, mFontStyleItalic);

        try (InputStream fontStream = AppContext.mResources.openRawResource(fontResId)) {
            // Embeds the TrueType font as CID. If creation fails, the method returns null.
            doc_font = Font.createCIDTrueTypeFont(document, fontStream, true, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            doc_font = null;
        }

        retVal = doc_font;

        /// strategy to limit the number of embedded fonts, just check if the same font was already embedded
        /// if it is already embedded use the existing font resource
        try {
            /// Check if the font is already embedded
            SDFDoc sdf_doc = document.getSDFDoc();
            int size = (int) sdf_doc.xRefSize();
            // Object 0 is skipped because it heads the xref free list.
            for (int i = 1; i < size; i++) {
                Obj obj = sdf_doc.getObj(i);

                if (obj == null) {
                    continue;
                }

                if (obj.isFree()) {
                    continue;
                }

                if (obj.isDict()) {
                    DictIterator iterator = obj.find("Type");
                    // Only dictionaries whose Type is the name Font are considered.
                    if (iterator.hasNext() && "Font".equals(iterator.value().getName())) {
                        Font existing_font = new Font(obj);

                        // if the font is embedded and its size is the same and it has the same name it is already embedded and res_font is not needed
                        // Note: obviously it would be better if the description of the font would be compared with the font attributes of the e.g. TrueType font itself
                        if (existing_font.isEmbedded() && existing_font.getEmbeddedFontBufSize() == doc_font.getEmbeddedFontBufSize()) {
                            if (existing_font.getName().equals(doc_font.getName())) {
                                retVal = existing_font;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return retVal;
    }

    /**
     * Indexes come in groups of four per family: base, +1 bold, +2 italic, +3 bold italic. The
     * first three names of font_familynameValuesArray select groups 0, 4 and 8, and an unmatched
     * family falls back to 0.
     */
    public Font toFont(PDFDoc document) {
        Font retVal;
        Font doc_font;

        String[] fontFamily = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray);
        int fontFamilyIndex = 0;
        if (mFontFamilyName.equalsIgnoreCase(fontFamily[0])) {
            if (mFontStyleBold) {
                fontFamilyIndex = 1;
                if (mFontStyleItalic) {
                    fontFamilyIndex = 3;
                }
            } else if (mFontStyleItalic) {
                fontFamilyIndex = 2;
            }
        } else if (mFontFamilyName.equalsIgnoreCase(fontFamily[1])) {
            fontFamilyIndex = 4;
            if (mFontStyleBold) {
                fontFamilyIndex = 5;
                if (mFontStyleItalic) {
                    fontFamilyIndex = 7;
                }
            } else if (mFontStyleItalic) {
                fontFamilyIndex = 6;
            }
        } else if (mFontFamilyName.equalsIgnoreCase(fontFamily[2])) {
            fontFamilyIndex = 8;
            if (mFontStyleBold) {
                fontFamilyIndex = 9;
                if (mFontStyleItalic) {
                    fontFamilyIndex = 11;
                }
            } else if (mFontStyleItalic) {
                fontFamilyIndex = 10;
            }
        }

        try {
            doc_font = Font.create(document, fontFamilyIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
            doc_font = null;
        }

        retVal = doc_font;

        /// strategy to limit the number of embedded fonts, just check if the same font was already embedded
        /// if it is already embedded use the existing font resource
        try {
            /// Check if the font is already embedded
            SDFDoc sdf_doc = document.getSDFDoc();
            int size = (int) sdf_doc.xRefSize();
            for (int i = 1; i < size; i++) {
                Obj obj = sdf_doc.getObj(i);

                if (obj == null) {
                    continue;
                }

                if (obj.isFree()) {
                    continue;
                }

                if (obj.isDict()) {
                    DictIterator iterator = obj.find("Type");
                    if (iterator.hasNext() && "Font".equals(iterator.value().getName())) {
                        Font existing_font = new Font(obj);

                        // if the font is embedded and its size is the same and it has the same name it is already embedded and res_font is not needed
                        // Note: obviously it would be better if the description of the font would be compared with the font attributes of the e.g. TrueType font itself
                        if (existing_font.isEmbedded() && existing_font.getEmbeddedFontBufSize() == doc_font.getEmbeddedFontBufSize()) {
                            if (existing_font.getName().equals(doc_font.getName())) {
                                retVal = existing_font;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return retVal;
    }

    /**
     * Channels are scaled from 0..255 to 0..1, e.g. 128 gives about 0.502. Alpha is passed as the
     * fourth component. Returns null if ColorPt creation throws.
     */
    public ColorPt getColorPt() {
        try {
            return new ColorPt(Color.red(mTextColor) / 255.0d, Color.green(mTextColor) / 255.0d, Color.blue(mTextColor) / 255.0d, Color.alpha(mTextColor) / 255.0d);
        } catch (PDFNetException e) {
            e.printStackTrace();
            return null;
        }
    }
}
