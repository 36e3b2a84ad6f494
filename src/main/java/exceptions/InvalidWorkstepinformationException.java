package exceptions;

/**
 * Thrown when workstep information XML is invalid (e.g. a missing or wrong element).
 */
public class InvalidWorkstepinformationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidWorkstepinformationException(String message) {
        super(message);
    }
}
