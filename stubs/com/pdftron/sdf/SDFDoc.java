// Stand-in for PDFNet (com.pdftron, commercial, not served): the object level of a document, over
// PDFBox's COSDocument. Object numbers are those of the loaded file (PDFBox numbers new objects on save).
package com.pdftron.sdf;

import com.pdftron.pdf.PDFDoc;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSObjectKey;

import java.io.IOException;

public class SDFDoc {
    public static class SaveMode {
        public static final long INCREMENTAL = 1, REMOVE_UNUSED = 2, LINEARIZED = 16, COMPATIBILITY = 32;
    }

    private final PDFDoc mPdfDoc;

    public SDFDoc(PDFDoc pdfDoc) {
        mPdfDoc = pdfDoc;
    }

    public PDFDoc getPDFDoc() { return mPdfDoc; }

    private COSDocument cos() { return mPdfDoc.getPDDocument().getDocument(); }

    public long xRefSize() {
        long max = cos().getHighestXRefObjectNumber();
        for (COSObjectKey key : cos().getXrefTable().keySet()) max = Math.max(max, key.getNumber());
        return max + 1;
    }

    /** The object with that number, or null when there is none. */
    public Obj getObj(long number) {
        for (COSObjectKey key : cos().getXrefTable().keySet()) {
            if (key.getNumber() == number) {
                try {
                    return Obj.wrap(cos().getObjectFromPool(key), this);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
