/*
 * Picks the ServerApi for the server id in a ScriptContext: one of five server-specific
 * implementations, or FallbackServerApi when no id matches. The known ids are not literals. Each
 * comes from a call site that StringBootstrap.bootstrap builds on first use and that
 * FactoryCallSiteCache keeps. createServerApi first narrows the id by hash code, confirms it with
 * equals against the single candidate in that bucket, and then builds the implementation for that
 * choice.
 */
package app.client;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;
import com.raldanor.security.StringBootstrap;
import com.raldanor.servers.delanor.api.DelanorApi;
import com.raldanor.servers.evolve.api.EvolveApi;
import com.raldanor.servers.impact.api.ImpactApi;
import com.raldanor.servers.roatpkz.api.RoatPkzApi;
import com.raldanor.servers.spawnpk.api.SpawnPkApi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Selects and instantiates the {@link ServerApi} matching the context's server id,
 * falling back to a minimal implementation for unknown ids.
 */
public final class ServerApiFactory {

    /**
     * The class only has the static factory method, so it is never instantiated.
     */
    private ServerApiFactory() {
    }

    public static ServerApi createServerApi(ScriptContext context, RaldaNorApi api) {
        // A null id throws NullPointerException at hashCode below. An id whose hash matches none
        // of the cases goes straight to the fallback.
        String serverId = context.server().id();
        int choice = -1;
        // Each case value must equal the hashCode of the id its branch compares against. Otherwise
        // that branch is unreachable and the server silently gets the fallback. Only the id call
        // site in the matching bucket is linked, so a single call links at most one of the five.
        switch (serverId.hashCode()) {
            case -2011558218:
                // equals is still needed because different strings can share a hash code. If this
                // check fails, choice stays -1.
                if (serverId.equals(spawnPkId())) {
                    choice = 4;
                }
                break;
            case -1291033219:
                if (serverId.equals(evolveId())) {
                    choice = 1;
                }
                break;
            case -1184809658:
                if (serverId.equals(impactId())) {
                    choice = 2;
                }
                break;
            case 1367188655:
                if (serverId.equals(roatPkzId())) {
                    choice = 3;
                }
                break;
            case 1550338395:
                if (serverId.equals(delanorId())) {
                    choice = 0;
                }
                break;
            default:
                break;
        }
        ServerApi serverApi;
        // The choice number keeps the hash lookup apart from construction. Values 0 to 4 select a
        // server API, and -1 selects the fallback.
        switch (choice) {
            case 0:
                serverApi = new DelanorApi(context, api);
                break;
            case 1:
                serverApi = new EvolveApi(context, api);
                break;
            case 2:
                serverApi = new ImpactApi(context, api);
                break;
            case 3:
                serverApi = new RoatPkzApi(context, api);
                break;
            case 4:
                serverApi = new SpawnPkApi(context, api);
                break;
            default:
                // The fallback receives only the server profile, not the whole context.
                serverApi = new FallbackServerApi(context.server(), api);
                break;
        }
        return serverApi;
    }

    /**
     * Id compared in the spawnPk branch. Its call site is linked once into slot 0, and a linking
     * failure is cached and rethrown on later calls.
     */
    private static String spawnPkId() {
        FactoryCallSiteCache linked = FactoryCallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = FactoryCallSiteCache.keep(0,
                        FactoryCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", -373231811),
                        null);
            } catch (LinkageError error) {
                linked = FactoryCallSiteCache.keep(0, null, error);
            }
        }
        try {
            // The (String) cast makes the invokeExact type ()String, which matches the target type
            // checked in site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw FactoryCallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the StringBootstrap.bootstrap handle shared by all five id call sites. A failed
     * lookup is cached here as well.
     */
    private static MethodHandle bootstrapHandle() {
        FactoryCallSiteCache linked = FactoryCallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = FactoryCallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the checked reflective exception from findStatic into the matching
                // LinkageError so it can be cached.
                linked = FactoryCallSiteCache.keep(1, null, FactoryCallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = FactoryCallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This bootstrap signature has the three standard arguments (Lookup, name, MethodType)
     * followed by a String and an int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class);
    }

    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Id for the evolve branch, cached in slot 2.
     */
    private static String evolveId() {
        FactoryCallSiteCache linked = FactoryCallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = FactoryCallSiteCache.keep(2,
                        FactoryCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", 830294744),
                        null);
            } catch (LinkageError error) {
                linked = FactoryCallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw FactoryCallSiteCache.pass(thrown);
        }
    }

    /**
     * Id for the impact branch, cached in slot 3.
     */
    private static String impactId() {
        FactoryCallSiteCache linked = FactoryCallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = FactoryCallSiteCache.keep(3,
                        FactoryCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", 244115252),
                        null);
            } catch (LinkageError error) {
                linked = FactoryCallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw FactoryCallSiteCache.pass(thrown);
        }
    }

    /**
     * Id for the roatPkz branch, cached in slot 4.
     */
    private static String roatPkzId() {
        FactoryCallSiteCache linked = FactoryCallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = FactoryCallSiteCache.keep(4,
                        FactoryCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", -936231761),
                        null);
            } catch (LinkageError error) {
                linked = FactoryCallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw FactoryCallSiteCache.pass(thrown);
        }
    }

    /**
     * Id for the delanor branch, cached in slot 5.
     */
    private static String delanorId() {
        FactoryCallSiteCache linked = FactoryCallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = FactoryCallSiteCache.keep(5,
                        FactoryCallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", -1788610612),
                        null);
            } catch (LinkageError error) {
                linked = FactoryCallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw FactoryCallSiteCache.pass(thrown);
        }
    }

    /**
     * Minimal ServerApi for unrecognised servers. It reports the profile's id and has no opcode
     * table.
     */
    private record FallbackServerApi(ServerProfile profile, RaldaNorApi common) implements ServerApi {
        @Override
        public String serverId() {
            return profile.id();
        }

        @Override
        public Optional<ServerOpcodeTable> opcodeTable() {
            // An empty Optional means no opcode table is available for this server.
            return Optional.empty();
        }
    }

    private static final class FactoryCallSiteCache {
        /**
         * There are six slots: 0 and 2 to 5 hold the id call sites, and 1 holds the bootstrap
         * handle. Indices must stay unique per method.
         */
        private static final AtomicReferenceArray<FactoryCallSiteCache> cells = new AtomicReferenceArray<>(6);

        private final Object value;
        private final LinkageError error;

        private FactoryCallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a slot is kept. A thread that loses the race gets the
         * winner's entry back, so all callers share one result.
         */
        private static FactoryCallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new FactoryCallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached linkage failure, so a failed id lookup fails the same way on every
         * call.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (Lookup, name, type, extras...) and accepts the result only if
         * it is a CallSite whose target type equals arguments[2].
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error failures, including the type checks above, are wrapped in
                // BootstrapMethodError so callers can catch and cache them as a LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned directly.
            if (thrown.getCause() instanceof LinkageError cause) {
                return cause;
            }
            // Starts from IncompatibleClassChangeError and narrows to IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError based on the exception's type. The cause is
            // set to the original cause, or to the exception itself when there is none.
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
         * The unchecked cast lets checked exceptions from invokeExact leave without being
         * declared.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
