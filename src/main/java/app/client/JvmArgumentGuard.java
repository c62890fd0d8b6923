/*
 * Rejects the running JVM with a SecurityException when any of its startup arguments starts with
 * one of a set of forbidden prefixes. checkJvmArguments reads the environment once to decide
 * whether a debug allowance applies, then tests every input argument through isForbiddenArgument.
 * Every string the check uses (the prefixes, the environment variable names and the error message)
 * is produced at run time by a call site linked through an external bootstrap method, not written
 * as a literal. The nested Linkage class caches each linked site, or its linking error, in one
 * shared atomic array with one cell per accessor, so each cell is linked at most once.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class JvmArgumentGuard {
    private JvmArgumentGuard() {}

    /**
     * The debug allowance is computed before streaming, so the environment is read once per check
     * rather than once per argument. anyMatch stops at the first forbidden argument, and an empty
     * argument list passes without throwing.
     */
    public static void checkJvmArguments() {
        final boolean debugging = hasDebugEnvironment();

        final boolean forbidden = ManagementFactory.getRuntimeMXBean()
            .getInputArguments()
            .stream()
            .anyMatch(argument -> isForbiddenArgument(argument, debugging));

        if (forbidden) {
            // The message is resolved only here. A failure to link it therefore propagates as the
            // cached LinkageError instead of the SecurityException.
            throw new SecurityException(securityMessage());
        }
    }

    /**
     * Null is allowed. Any of the first three prefixes forbids outright. An argument without the
     * fourth prefix is allowed. One with the fourth prefix is forbidden unless debugging is true
     * and it also starts with the debug-only prefix. Being package-private and static, it can be
     * called from the same package with an explicit debugging flag, without touching the
     * environment.
     */
    static boolean isForbiddenArgument(final String argument, final boolean debugging) {
        // result is not used
        if (flowFlagOne() != -1601825184) {}

        if (argument == null) return false;

        if (flowFlagTwo() != 1280218369) {}

        // Trimming and lowercasing with Locale.ROOT makes the prefix test ignore surrounding
        // spaces and letter case regardless of the default locale. A prefix containing upper-case
        // letters could never match.
        final String normalized = argument.trim().toLowerCase(Locale.ROOT);
        final boolean nativeAgent = normalized.startsWith(forbiddenPrefixOne())
            || normalized.startsWith(forbiddenPrefixTwo())
            || normalized.startsWith(forbiddenPrefixThree());

        if (nativeAgent) return true;
        if (!normalized.startsWith(forbiddenPrefixFour())) return false;

        // Worked cases, for an argument that starts with both the fourth and the debug-only
        // prefix: with debugging true this gives !true || !true = false, so it is allowed; with
        // debugging false it gives true, so it is forbidden. An argument with the fourth prefix
        // but not the debug-only one is forbidden either way.
        return !debugging || !normalized.startsWith(debugOnlyPrefix());
    }

    /**
     * Returns true only when all three named variables are set to non-blank values; System.getenv
     * returns null for an unset name. List.of takes its elements eagerly, so all three names are
     * resolved before allMatch stops at the first unset or blank value.
     */
    private static boolean hasDebugEnvironment() {
        return List.of(debugVariableOne(), debugVariableTwo(), debugVariableThree())
            .stream()
            .allMatch(name -> {
                final String value = System.getenv(name);
                return value != null && !value.isBlank();
            });
    }



    /**
     * On first use, links a call site in cell 0 through the string bootstrap with its own int key,
     * caches it, then calls its no-argument target with invokeExact. A link failure is cached too,
     * so every later call rethrows the same LinkageError without retrying.
     */
    private static String securityMessage() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "",
                        381899598), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly ()String. Linkage.site has already
            // checked this against stringSiteType, and the cast to String forms part of that exact
            // type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, is rethrown unchanged by pass.
            // Writing throw lets the compiler treat the method as ending here.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap method once and caches the handle in cell 1. A
     * ReflectiveOperationException is turned into the matching LinkageError by failure, so it is
     * cached and rethrown like any other link error. Every string accessor calls this before
     * linking its own cell.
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
        // Lookup, site name, site type, one string argument and one int argument, returning a
        // CallSite. If the bootstrap's declared type differs, findStatic fails and the failure is
        // cached in cell 1.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links a no-argument int call site in cell 2 through the flow bootstrap with its own key,
     * then returns the target's value. flowFlagTwo does the same in cell 4 with a different key.
     */
    private static int flowFlagOne() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(flowBootstrapHandle(), MethodHandles.lookup(), "vainshield$flow", flowSiteType(), -347273135),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lookup pattern as stringBootstrapHandle, for the flow bootstrap, cached in cell 3 and
     * shared by both flag accessors.
     */
    private static MethodHandle flowBootstrapHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap$flow", flowBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType flowBootstrapType() {
        // Unlike the string bootstrap, the flow bootstrap takes only an int key after the site
        // type, with no string argument.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType flowSiteType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    private static int flowFlagTwo() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(flowBootstrapHandle(), MethodHandles.lookup(), "vainshield$flow", flowSiteType(), 1665681440),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This and each string accessor below follow the securityMessage pattern with their own cell
     * and int key. Adding another accessor needs a new index and a larger cells array.
     */
    private static String forbiddenPrefixOne() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 634723497), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String forbiddenPrefixTwo() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", -199021686), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String forbiddenPrefixThree() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 678669822), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String forbiddenPrefixFour() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", -519938078), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String debugOnlyPrefix() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 855836560), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String debugVariableOne() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", -1545464498), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String debugVariableTwo() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 565840317), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String debugVariableThree() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringSiteType(),
                        "", 1952305708), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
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
         * Thirteen cells, indices 0 to 12, each owned by exactly one accessor in this class; a
         * null cell means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * Every call to keep passes either a value with a null error, or a null value with an
         * error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only while the cell is still null. If two threads
         * link at once, the first store wins and both return that same entry read back from the
         * cell; the other thread's result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, site type and extra arguments in that order;
         * arguments[2] is the expected site type. A target of any other type is rejected, which
         * later invokeExact calls rely on. Errors pass through unchanged. Any other throwable,
         * including the two thrown here, is wrapped in BootstrapMethodError so the callers'
         * LinkageError catch can cache it.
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
         * A LinkageError cause is returned as it is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError. Its cause is set to the original cause, or to the
         * exception itself when it has none.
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
         * Throws any throwable without declaring it. At the call sites T is inferred as
         * RuntimeException and the cast is erased, so checked exceptions leave unchanged; the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


}
