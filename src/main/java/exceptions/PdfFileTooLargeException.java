package exceptions;

/**
 * Thrown when a PDF file exceeds the allowed file size.
 */
public class PdfFileTooLargeException extends Exception {

    private static final long serialVersionUID = 1L;

    public PdfFileTooLargeException(String message) {
        super(message);
    }
}
