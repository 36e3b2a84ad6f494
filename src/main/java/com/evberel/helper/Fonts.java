/*
 * Turns a font family name, plus either bold and italic flags or a Typeface style, into one of the
 * bundled raw font resources and loads it as a Typeface. Both getFontFromFontFamilyName overloads
 * first resolve a resource id and then pass it to getFontFromRes. That method copies the resource
 * into a temporary cache file, because the Typeface is created from a file path here, and deletes
 * the file afterwards.
 */
package com.evberel.helper;

import android.content.res.Resources;
import android.graphics.Typeface;

import com.evberel.signature_sdk.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Fonts {

    /**
     * Returns null when copying fails with an IOException. The temporary file name carries the
     * current time in milliseconds, so each call writes its own file.
     */
    private static Typeface getFontFromRes(int resource) {
        InputStream is = null;
        BufferedOutputStream os = null;
        Typeface tf = null;
        try {
            try {
                is = AppContext.mResources.openRawResource(resource);
            }
            catch (Resources.NotFoundException e) {
                SIGNificantLog.e("Could not find font in resources!", e);
            }
            String outPath = AppContext.mContext.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";
            try {

                // The buffer size comes from available(). The loop keeps reading until read
                // returns zero or -1, so a resource larger than one buffer is still copied in
                // full.
                byte[] buffer = new byte[is.available()];
                os = new BufferedOutputStream(new FileOutputStream(outPath));

                int l;
                while ((l = is.read(buffer)) > 0)
                    os.write(buffer, 0, l);

                os.flush();
                // The stream is flushed first so the file holds every byte when createFromFile
                // reads it.
                tf = Typeface.createFromFile(outPath);
                //clean up
                new File(outPath).delete();
            } catch (IOException e) {
                SIGNificantLog.e("Error reading in font!", e);
                return null;
            }
            SIGNificantLog.d("Successfully loaded font.");
        }
        finally {
            // Both streams are closed on every path, including the early null return above.
            GeneralUtils.closeQuietly(os);
            GeneralUtils.closeQuietly(is);
        }
        return tf;
    }

    /**
     * Maps Typeface style constants onto the flag overload; for example, BOLD_ITALIC gives (true,
     * true), and any unlisted style falls back to regular.
     */
    private static int getFontResId(String fontFamilyName, int fontStyle) {
        switch (fontStyle) {
            case Typeface.NORMAL:
                return getFontResId(fontFamilyName, false, false);
            case Typeface.BOLD:
                return getFontResId(fontFamilyName, true, false);
            case Typeface.ITALIC:
                return getFontResId(fontFamilyName, false, true);
            case Typeface.BOLD_ITALIC:
                return getFontResId(fontFamilyName, true, true);
        }
        return getFontResId(fontFamilyName, false, false);
    }

    public static int getFontResId(String fontFamilyName, boolean bold, boolean italic) {
        // Only the first three entries of the family values array are compared, ignoring case. For
        // example, a name equal to entry 1 with bold and italic gives roboto_bold_italic, while an
        // unmatched name gives roboto_regular whatever the flags.
        String[] fontFamilyNameValuesArray = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray);

        if (fontFamilyName.equalsIgnoreCase(fontFamilyNameValuesArray[0])) { //Serif
            if(bold) {
                if(italic) {
                    return R.raw.noto_serif_bold_italic;
                } else {
                    return R.raw.noto_serif_bold;
                }
            }
            else {
                if(italic) {
                    return R.raw.noto_serif_italic;
                } else {
                    return R.raw.noto_serif_regular;
                }
            }
        } else if (fontFamilyName.equalsIgnoreCase(fontFamilyNameValuesArray[1])) { //Roboto
            if(bold) {
                if(italic) {
                    return R.raw.roboto_bold_italic;
                }
                else {
                    return R.raw.roboto_bold;
                }
            } else {
                if(italic) {
                    return R.raw.roboto_italic;
                }
                else {
                    return R.raw.roboto_regular;
                }
            }
        } else if (fontFamilyName.equalsIgnoreCase(fontFamilyNameValuesArray[2])) { //Courier Prime
            if(bold) {
                if(italic) {
                    return R.raw.courier_prime_bold_italic;
                }
                else {
                    return R.raw.courier_prime_bold;
                }
            } else {
                if(italic) {
                    return R.raw.courier_prime_italic;
                } else {
                    return R.raw.courier_prime;
                }
            }
        } else { // Roboto Regular
            return R.raw.roboto_regular;
        }
    }

    public static Typeface getFontFromFontFamilyName(String fontFamilyName, boolean bold, boolean italic) {
        int fontResID = getFontResId(fontFamilyName, bold, italic);
        return getFontFromRes(fontResID);
    }

    public static Typeface getFontFromFontFamilyName(String fontFamilyName, int fontStyle) {
        int fontResID = getFontResId(fontFamilyName, fontStyle);
        return getFontFromRes(fontResID);
    }
}
