package app.client;

/**
 * Checked exception carrying a message and an optional cause.
 */
public final class RegistryException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new registry exception.
     */
    public RegistryException(String message) {
        super(message);
    }

    /**
     * Creates a new registry exception.
     */
    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
