// Stand-in for PDFNet (com.pdftron, commercial, not served): an image XObject made by PDFBox from a file.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;

public class Image {
    private final PDImageXObject mImage;

    private Image(PDImageXObject image) {
        mImage = image;
    }

    PDImageXObject getPDImage() { return mImage; }

    public static Image create(PDFDoc doc, String path) throws PDFNetException {
        try {
            return new Image(PDImageXObject.createFromFile(path, doc.getPDDocument()));
        } catch (IOException | IllegalArgumentException e) {
            throw new PDFNetException(e);
        }
    }

    public static Image create(SDFDoc doc, String path) throws PDFNetException {
        return create(doc.getPDFDoc(), path);
    }
}
