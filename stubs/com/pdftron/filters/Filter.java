// Stand-in for PDFNet (com.pdftron, commercial, not served): the decoded bytes of a PDF stream
// (read through PDFBox), which can be written to a file.
package com.pdftron.filters;

import com.pdftron.common.PDFNetException;

import java.io.FileOutputStream;
import java.io.IOException;

public class Filter {
    private final byte[] mData;

    public Filter(byte[] data) {
        mData = data;
    }

    public void writeToFile(String path, boolean append) throws PDFNetException {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(mData);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
