/*
 * Checked exception with a message and an optional cause, constructible only from this package.
 */
package app.client;

public final class BotException extends Exception {

    private static final long serialVersionUID = 1L;

    BotException(String message) {
        super(message);
    }

    BotException(String message, Throwable cause) {
        super(message, cause);
    }
}
