// Stand-in for PDFNet (com.pdftron, commercial, not served). PDF/A validation: PDFBox's pdfbox jar
// has no validator (that is the separate preflight module, PDF/A-1b only), so this stand-in does not
// validate. getErrorCount reports that plainly as an error instead of claiming conformance.
package com.pdftron.pdf.pdfa;

import com.pdftron.common.PDFNetException;

public class PDFACompliance {
    public PDFACompliance(Object... arguments) throws PDFNetException {
    }

    public int getErrorCount() throws PDFNetException {
        throw new PDFNetException("PDF/A validation is not available in the PDFBox stand-in");
    }
}
