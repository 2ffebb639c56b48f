package user;

/**
 * The program's own error: carries the message that is shown to the user.
 */
public class CustomException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, no cause.
     */
    public CustomException(String message) {
        super(message);
    }
}
