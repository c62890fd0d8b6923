package app.client;

/**
 * Callback that updates the given {@link ConfigSnapshot}.
 */
@FunctionalInterface
public interface ConfigUpdater {
    /**
     * Updates the supplied config.
     *
     * @param config config passed to the callback
     */
    void update(ConfigSnapshot config);
}
