/*
 * Exposes two fixed filesystem paths built once, when the class is initialized. basePath comes
 * from one run-time string; dataPath joins a root string and a subdirectory string with Path.of.
 * Each string comes from a call site linked through an external bootstrap method and cached in the
 * nested Linkage class's four cells. Because the fields are static and final, any linking failure
 * or invalid path surfaces during class initialization, and the class then stays unusable for the
 * rest of the run.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class StoragePaths2 {
    /**
     * Static initializers run in source order, so basePath is resolved first. Resolving it links
     * the bootstrap handle in cell 1 before cell 0 is filled. Path.of throws InvalidPathException
     * if the string is not a valid path on this filesystem.
     */
    public static final Path basePath = Path.of(basePathName());
    /**
     * Path.of joins the two names with the filesystem separator: for a root a and a subdirectory b
     * it gives a/b on Unix-like systems. Neither string needs its own separator.
     */
    public static final Path dataPath = Path.of(dataRootName(), dataSubdirName());

    private StoragePaths2() {}

    /**
     * On first use, links cell 0 through the string bootstrap with its own int key and calls the
     * ()String target. A link failure is cached, so it is rethrown rather than retried.
     */
    private static String basePathName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 102867799), null);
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
     * Looks up the bootstrap once; the handle, or its lookup failure converted by failure, stays
     * in cell 1 for all three name accessors.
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

    /**
     * Same pattern as basePathName, in cell 2 with a different key.
     */
    private static String dataRootName() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 878287830), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern again, in cell 3.
     */
    private static String dataSubdirName() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(), "",
                        593510174), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 hold the three name sites and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored into a null cell wins, and every caller returns that entry, so
         * all threads see one linked site per cell.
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
         * Rejects a result that is not a CallSite, or one whose target type differs from
         * arguments[2]. Both are wrapped in BootstrapMethodError so the accessors' LinkageError
         * catch can cache them.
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
         * A LinkageError cause is returned unchanged. Otherwise the exception type selects the
         * error class, with IncompatibleClassChangeError as the fallback, and the cause is
         * chained.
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
         * Throws the given throwable unchanged, checked or not, and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
