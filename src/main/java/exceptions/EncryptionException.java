package exceptions;

/**
 * Thrown when encrypting or decrypting signature data fails; carries the cause's message.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        super(message);
    }
}
