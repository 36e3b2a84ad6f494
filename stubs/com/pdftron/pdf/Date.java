// Stand-in for PDFNet (com.pdftron, commercial, not served): a PDF date, written as "D:YYYYMMDDHHmmSSZ" (UTC).
package com.pdftron.pdf;

import java.util.Locale;

public class Date {
    private final String mPdfDate;

    public Date(short year, byte month, byte day, byte hour, byte minute, byte second) {
        mPdfDate = String.format(Locale.US, "D:%04d%02d%02d%02d%02d%02dZ", year, month, day, hour, minute, second);
    }

    String toPdfString() {
        return mPdfDate;
    }
}
