// Stand-in for PDFNet (com.pdftron, commercial, not served): a FileAttachment annotation and its file specification.
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.FileSpec;


public class FileAttachment extends Annot {
    public FileAttachment(Annot annot) {
        super(annot.getSDFObj());
    }

    public FileSpec getFileSpec() throws PDFNetException {
        return new FileSpec(getSDFObj().findObj("FS"));
    }
}
