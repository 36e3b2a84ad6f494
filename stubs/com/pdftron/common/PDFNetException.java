// Stand-in for PDFNet (com.pdftron, commercial, not served): the error type of the stand-in,
// which hands the PDF work on to Apache PDFBox.
package com.pdftron.common;

public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
