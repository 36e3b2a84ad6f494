// Stand-in for PDFNet (com.pdftron, commercial, not served): a file specification with an embedded
// file, made and read through PDFBox (PDComplexFileSpecification, PDEmbeddedFile).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.filters.Filter;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSpec {
    private final Obj mObj;

    public FileSpec(Obj obj) {
        mObj = obj;
    }

    private PDComplexFileSpecification spec() { return new PDComplexFileSpecification((COSDictionary) mObj.getCOS()); }

    /** A file specification for the file at path; with embed, the file's bytes go into the document. */
    public static FileSpec create(PDFDoc doc, String path, boolean embed) throws PDFNetException {
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        String name = new File(path).getName();
        spec.setFile(name);
        spec.setFileUnicode(name);
        if (embed) {
            try (InputStream in = new FileInputStream(path)) {
                PDEmbeddedFile file = new PDEmbeddedFile(doc.getPDDocument(), in);
                file.setSize((int) new File(path).length());
                spec.setEmbeddedFile(file);
                spec.setEmbeddedFileUnicode(file);
            } catch (IOException e) {
                throw new PDFNetException(e);
            }
        }
        return new FileSpec(new Obj(spec.getCOSObject(), doc.getSDFDoc()));
    }

    public Obj getSDFObj() { return mObj; }

    public void setDesc(String description) throws PDFNetException { spec().setFileDescription(description); }

    /** The embedded file's decoded bytes, or null when nothing is embedded. */
    public Filter getFileData() throws PDFNetException {
        PDComplexFileSpecification spec = spec();
        PDEmbeddedFile file = spec.getEmbeddedFileUnicode() != null ? spec.getEmbeddedFileUnicode() : spec.getEmbeddedFile();
        if (file == null) return null;
        try {
            return new Filter(file.toByteArray());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
