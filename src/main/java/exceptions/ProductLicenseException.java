package exceptions;

/**
 * Thrown when a product license cannot be read or its validity cannot be established.
 */
public class ProductLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductLicenseException(String message) {
        super(message);
    }

    public ProductLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
