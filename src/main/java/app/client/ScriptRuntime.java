package app.client;

/// A resource that can be validated and closed without a checked exception.
public interface ScriptRuntime extends AutoCloseable {
    void validate() throws Exception;

    @Override
    void close();
}
