package exceptions;

/**
 * Thrown when workstep information XML has content or a version this app does not support.
 */
public class UnsupportedWorkstepinformationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedWorkstepinformationException(String message) {
        super(message);
    }
}
