/*
 * Widget-specific BaseSnapshotter that answers the base class's hooks with fixed choices and a
 * caller-supplied widget source. The constructor passes the loader and game to the base, then
 * stores the supplier and a wrapper that surrounds every snapshot. Null arguments are rejected
 * with messages from string factories that link and cache call sites through StringBootstrap in
 * this class's own LinkageCell array. snapshot runs the base snapshot inside the wrapper and turns
 * any runtime exception into an empty result for the filter.
 */
package app.client;

import com.raldanor.core.GameWidget;
import com.raldanor.security.StringBootstrap;

import java.awt.Graphics2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Supplier;

public final class WidgetSnapshotter extends BaseSnapshotter {
    private final Supplier<List<GameWidget>> widgetSupplier;
    private final Function<Supplier<SnapshotResult>, SnapshotResult> snapshotWrapper;

    public WidgetSnapshotter(ClassLoader loader, Object game) throws ReflectiveOperationException {
        // List::of yields no fallback widgets, and Supplier::get runs the snapshot directly with
        // nothing around it.
        this(loader, game, List::of, Supplier::get);
    }

    public WidgetSnapshotter(ClassLoader loader, Object game, Supplier<List<GameWidget>> widgetSupplier)
            throws ReflectiveOperationException {
        this(loader, game, widgetSupplier, Supplier::get);
    }

    public WidgetSnapshotter(ClassLoader loader, Object game, Supplier<List<GameWidget>> widgetSupplier,
            Function<Supplier<SnapshotResult>, SnapshotResult> snapshotWrapper)
            throws ReflectiveOperationException {
        // A ReflectiveOperationException from the base constructor reaches the caller unchanged.
        super(loader, game, false, false);
        // The message argument is evaluated before the null check, so its factory runs on every
        // construction. A linkage failure there stops construction even when both arguments are
        // non-null.
        this.widgetSupplier = Objects.requireNonNull(widgetSupplier, widgetSupplierMessage());
        this.snapshotWrapper = Objects.requireNonNull(snapshotWrapper, snapshotWrapperMessage());
    }

    @Override
    public SnapshotResult snapshot(FilterSettings filter, Graphics2D graphics) {
        try {
            // A runtime exception from the base snapshot or from the wrapper itself is caught
            // here; Errors are not.
            return snapshotWrapper.apply(() -> super.snapshot(filter, graphics));
        } catch (RuntimeException ignored) {
            return SnapshotResult.empty(filter);
        }
    }

    @Override
    protected boolean useDirectProjectionFirst() {
        return false;
    }

    @Override
    protected boolean useDirectTextFirst() {
        return false;
    }

    @Override
    protected boolean useInventoryIdEnumFirst(String resolverName) {
        // Only the one name from nonEnumResolverName gives false; any other name, null included,
        // gives true, since equals is called on the factory string.
        return !nonEnumResolverName().equals(resolverName);
    }

    @Override
    protected int[] inventoryContainerFallbackIds() {
        // A new array on each call, so a caller that changes it does not affect later calls.
        return new int[] { 3214, 93 };
    }

    @Override
    protected List<GameWidget> fallbackWidgets() {
        List<GameWidget> widgets = widgetSupplier.get();
        // A null list from the supplier becomes an empty list, but an exception thrown by the
        // supplier propagates to the caller.
        return widgets == null ? List.of() : widgets;
    }

    /**
     * Same cached call-site pattern as ReflectiveImageLoader's string factories, using slot 0 of
     * this class's own array.
     */
    private static String widgetSupplierMessage() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -1432954760), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by this class's three string factories; a lookup
     * failure is cached as a LinkageError and rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException lookupError) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(lookupError));
            } catch (LinkageError linkError) {
                cell = LinkageCell.keep(1, null, linkError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match the bootstrap's exact signature, or findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
                String.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * ()String, the type each call site here must have for invokeExact.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; message used when the wrapper is null.
     */
    private static String snapshotWrapperMessage() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -622804928), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3; the one resolver name for which enum lookup is not tried first.
     */
    private static String nonEnumResolverName() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 462232236), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static final class LinkageCell {
        /**
         * Four slots: 0, 2 and 3 for strings and 1 for the bootstrap handle. The array is separate
         * from ReflectiveImageLoader's, so each class links and caches its own sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // Only the first cell stored in a slot survives; racing callers all return that stored
            // cell.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            LinkageCell stored = cells.get(index);
            return stored;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Wraps any non-Error failure, including a wrong target type or a non-CallSite result, in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (created instanceof CallSite) {
                    if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    Object linked = created;
                    return linked;
                }
                throw new ClassCastException();
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Casts the bootstrap result to the class in arguments[2] through an identity handle, and
         * rejects bootstraps not led by a Lookup parameter.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object built = MethodHandles
                            .identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                    return built;
                }
                throw new BootstrapMethodError();
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Maps reflective lookup failures to matching LinkageErrors and keeps a LinkageError cause
         * as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                LinkageError cause = (LinkageError) thrown.getCause();
                return cause;
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() == null
                    ? thrown
                    : thrown.getCause());
            return result;
        }

        /**
         * Sneaky rethrow: the throwable leaves unchanged and unwrapped even when checked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
