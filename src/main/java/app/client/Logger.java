/*
 * Logging contract that takes a context label with each message; only error also carries a
 * throwable.
 */
package app.client;

public interface Logger {
    void info(String context, String message);

    void warn(String context, String message);

    void error(String context, String message, Throwable throwable);
}
