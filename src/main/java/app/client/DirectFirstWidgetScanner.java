/*
 * Configures the base snapshotter to try direct projection and direct text first, and supplies two
 * fixed container ids to fall back on.
 */
package app.client;

public final class DirectFirstWidgetScanner extends BaseSnapshotter {
    public DirectFirstWidgetScanner(ClassLoader classLoader, Object runtimeInterface)
        throws ReflectiveOperationException {
        super(classLoader, runtimeInterface, true);
    }

    @Override
    protected boolean useDirectProjectionFirst() {
        return true;
    }

    @Override
    protected boolean useDirectTextFirst() {
        return true;
    }

    @Override
    protected int[] inventoryContainerFallbackIds() {
        return new int[] {93, 3214};
    }
}
