/*
 * Holds one script's manifest, its default settings, a configuration, a factory for script
 * instances and an optional remote release descriptor. The compact constructor copies the defaults
 * into an unmodifiable map and replaces a null configuration with an empty one; the two shorter
 * constructors delegate to it with no remote descriptor. create builds a script from the factory.
 * When no factory is set, the error message is resolved at run time through a bootstrap-linked
 * call site cached in the nested Linkage class.
 */
package app.client;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptManifest;
import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

public record ScriptEntry(
    ScriptManifest manifest,
    Map<String, String> defaultConfig,
    ScriptConfiguration configuration,
    Supplier<BotScript> factory,
    ReleaseDescriptor remote
) {
    /**
     * A local entry: empty configuration and a null remote, so isRemote returns false.
     */
    public ScriptEntry(
        final ScriptManifest manifest,
        final Map<String, String> defaultConfig,
        final Supplier<BotScript> factory
    ) {
        this(manifest, defaultConfig, ScriptConfiguration.empty(), factory, null);
    }

    /**
     * Same as the shorter form but with a caller-supplied configuration; remote is still null.
     */
    public ScriptEntry(
        final ScriptManifest manifest,
        final Map<String, String> defaultConfig,
        final ScriptConfiguration configuration,
        final Supplier<BotScript> factory
    ) {
        this(manifest, defaultConfig, configuration, factory, null);
    }

    public ScriptEntry {
        // Map.copyOf gives an unmodifiable copy, so later changes to the caller's map do not show
        // through. It throws NullPointerException for a null map or any null key or value.
        defaultConfig = Map.copyOf(defaultConfig);
        // Only configuration gets a default here; manifest, factory and remote may stay null.
        configuration = configuration == null ? ScriptConfiguration.empty() : configuration;
    }

    /**
     * Calls the factory on every invocation, so whether each call yields a fresh script depends on
     * the supplier.
     */
    public BotScript create() {
        if (factory == null) {
            throw new IllegalStateException(unavailableMessage());
        }
        return factory.get();
    }

    public boolean isRemote() {
        return remote != null;
    }

    /**
     * On first use, links cell 0 through the string bootstrap with its own int key, then calls the
     * no-argument String target with invokeExact. A link failure is cached and rethrown on every
     * later call.
     */
    private static String unavailableMessage() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "",
                        -169785158), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap once and caches the handle, or its converted lookup failure, in cell
     * 1.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Two cells: 0 for the message site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a null cell survives, and every racing caller gets that
         * same entry back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected site type. A non-CallSite result or a target of another
         * type is wrapped in BootstrapMethodError; Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, or returns its cause
         * directly when that cause is already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchanged without declaring it; the RuntimeException return type
         * only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
