/*
 * Produces a lowercase hex digest of the file this class was loaded from. jarDigest gets an
 * Optional path from a call site and hashes it with digestFile. When reading throws IOException it
 * uses a string from another call site, and when the Optional is empty it uses a string from a
 * third one. The algorithm name, the fallback strings and the error message are not literals. Each
 * comes from a call site that a StringBootstrap bootstrap method builds the first time it is
 * needed. IntegrityCallSiteCache keeps the result of each link, or its failure, in a fixed slot,
 * so every later call reuses it.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Computes a hex digest over the currently-running client JAR.
 *
 * <p> The algorithm name, fallback results and error message are resolved through
 * {@link StringBootstrap} call sites that are linked once and cached.
 */
public final class JarIntegrityCheck {

    /**
     * Only static members are used, so the constructor is private and never called here.
     */
    private JarIntegrityCheck() {
    }

    /**
     * Returns the hex digest of the running client jar, or a fallback string when
     * reading fails or no jar is found.
     */
    public static String jarDigest() {
        // The flow check's result is not used.
        if (flowCode() != GUARD_OK) {
        }
        // The argument of orElse is evaluated before map runs, so unknownJarDigest is linked and
        // invoked on every call, even when a jar is found. A linkage error from that call site
        // therefore escapes from jarDigest in both cases.
        return (String) findJarPathSite()
                .map(path -> {
                    try {
                        // The Optional is raw here, so its element is cast to Path. An element of
                        // any other type fails with ClassCastException instead of falling back.
                        return digestFile((Path) path);
                    } catch (IOException e) {
                        // Only IOException is turned into the fallback string. An
                        // IllegalStateException from digestFile, thrown when the algorithm is
                        // unknown, still propagates to the caller.
                        return errorDigest();
                    }
                })
                .orElse(unknownJarDigest());
    }

    /**
     * Attempts to find the JAR file backing this class via its {@link CodeSource}.
     * Returns an empty {@link Optional} when there is no location or it is not a regular file.
     */
    public static Optional<Path> findJarPath() {
        // getCodeSource may return null, for example for classes from the bootstrap loader, and a
        // code source may have no location. Both cases are checked just below.
        var cs = JarIntegrityCheck.class.getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null) {
            return Optional.empty();
        }
        try {
            // The location URL is turned into a URI and then a Path. A malformed URL throws
            // URISyntaxException, and a URI that is not a plain file URI throws
            // IllegalArgumentException. Both end in an empty Optional.
            var path = Path.of(cs.getLocation().toURI()).toAbsolutePath().normalize();
            // When the class is loaded from a directory of class files rather than a jar, the
            // location is a directory, so the result is empty.
            if (!Files.isRegularFile(path)) {
                return Optional.empty();
            }
            return Optional.of(path);
        } catch (IllegalArgumentException | URISyntaxException e) {
            return Optional.empty();
        }
    }

    /** Streams the file through MessageDigest and returns lowercase hex. */
    public static String digestFile(Path path) throws IOException {
        try {
            // The algorithm name is resolved through a call site on each call, but linking happens
            // only on the first call, through slot 7.
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm());
            byte[] buffer = new byte[8192];
            // An empty OpenOption array gives the default read-only open. try-with-resources
            // closes the stream even if update or read throws.
            try (InputStream in = Files.newInputStream(path, new OpenOption[0])) {
                int read;
                // read returns -1 only at end of stream. update takes the real count, so a short
                // last chunk is hashed without stale bytes. For a 20000-byte file the chunks are
                // 8192, 8192 and 3616 bytes. An empty file skips the loop and hashes zero bytes.
                while ((read = in.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                }
            }
            // HexFormat.of() writes two lowercase characters per byte, so a 32-byte digest gives a
            // 64-character string.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // The checked NoSuchAlgorithmException is wrapped, so callers only deal with
            // IOException. The original exception stays as the cause.
            throw new IllegalStateException(digestErrorMessage(), e);
        }
    }

    /**
     * Links a call site of type ()int in slot 0 on first use, then invokes its target. A linking
     * failure is cached, so every later call rethrows the same LinkageError without retrying.
     */
    private static int flowCode() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(0,
                        IntegrityCallSiteCache.site(flowBootstrapHandle(), MethodHandles.lookup(), "vainshield$flow", intNoArgType(), 1524229021),
                        null);
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call-site type to match exactly. The (int) cast makes that
            // type ()int, which site has already checked against the target. Throwable from the
            // target is rethrown unchanged through pass.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw IntegrityCallSiteCache.pass(thrown);
        }
    }

    /**
     * Looks up StringBootstrap.bootstrap$flow once and keeps it in slot 1. This bootstrap takes a
     * single int as its extra argument, unlike the string bootstrap, which takes a String and an
     * int.
     */
    private static MethodHandle flowBootstrapHandle() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap$flow", flowBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports a missing or inaccessible method as a checked
                // ReflectiveOperationException. failure turns it into the matching LinkageError so
                // it can be cached and rethrown like other linkage failures.
                linked = IntegrityCallSiteCache.keep(1, null, IntegrityCallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType flowBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, int.class);
    }

    private static MethodType intNoArgType() {
        return MethodType.methodType(int.class);
    }

    /**
     * The value compared against flowCode's result.
     */
    private static final int GUARD_OK = 2057969412;

    /**
     * Resolves the string that jarDigest returns when no jar path is available. Its call site is
     * kept in slot 2.
     */
    private static String unknownJarDigest() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(2,
                        IntegrityCallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", -1790974046),
                        null);
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw IntegrityCallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 3 holds StringBootstrap.bootstrap. Four call sites share it: the two fallback strings,
     * the algorithm name and the error message.
     */
    private static MethodHandle stringBootstrapHandle() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(3,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IntegrityCallSiteCache.keep(3, null, IntegrityCallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class);
    }

    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Resolves the string that jarDigest returns when hashing the jar throws IOException. Its call
     * site is kept in slot 4.
     */
    private static String errorDigest() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(4,
                        IntegrityCallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", 343189740),
                        null);
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw IntegrityCallSiteCache.pass(thrown);
        }
    }

    /**
     * Builds a call site of type ()Optional in slot 5 through bootstrap$reference rather than
     * calling findJarPath directly. What the Optional holds depends entirely on the target that
     * bootstrap supplies.
     */
    private static Optional findJarPathSite() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(5,
                        IntegrityCallSiteCache.site(referenceBootstrapHandle(), MethodHandles.lookup(), "vainshield$call", noArgOptionalType(), "", 197854286),
                        null);
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (Optional) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw IntegrityCallSiteCache.pass(thrown);
        }
    }

    /**
     * bootstrap$reference is looked up with the same signature as the string bootstrap, so it also
     * takes a String and an int after the standard three arguments.
     */
    private static MethodHandle referenceBootstrapHandle() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(6,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap$reference", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IntegrityCallSiteCache.keep(6, null, IntegrityCallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgOptionalType() {
        return MethodType.methodType(Optional.class);
    }

    /**
     * Resolves the MessageDigest algorithm name that digestFile passes to getInstance. Its call
     * site is kept in slot 7.
     */
    private static String digestAlgorithm() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(7,
                        IntegrityCallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", -867640876),
                        null);
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw IntegrityCallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves the message for the IllegalStateException that digestFile throws when the algorithm
     * is unavailable. Its call site is kept in slot 8.
     */
    private static String digestErrorMessage() {
        IntegrityCallSiteCache linked = IntegrityCallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = IntegrityCallSiteCache.keep(8,
                        IntegrityCallSiteCache.site(stringBootstrapHandle(), MethodHandles.lookup(), "vainshield$string", noArgStringType(), "", 1764610499),
                        null);
            } catch (LinkageError error) {
                linked = IntegrityCallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw IntegrityCallSiteCache.pass(thrown);
        }
    }

    /**
     * Each instance is an immutable result for one slot: either a linked value or the LinkageError
     * that linking threw.
     */
    private static final class IntegrityCallSiteCache {
        /**
         * There are nine slots, numbered 0 to 8, each owned by exactly one method above. Reusing
         * an index in another method would hand it the wrong object.
         */
        private static final AtomicReferenceArray<IntegrityCallSiteCache> cells = new AtomicReferenceArray<>(9);

        private final Object value;
        private final LinkageError error;

        private IntegrityCallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads link at the same time the
         * first result stored wins. Both threads then read that same entry back. Slots are never
         * cleared.
         */
        private static IntegrityCallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IntegrityCallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access, so a call site that failed to link
         * stays broken for the life of the class.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments starts with the Lookup, the name and the expected MethodType, followed by the
         * bootstrap's extra values. Index 2 is therefore the type that the produced target must
         * have.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                // This checks the target type when the site is linked, so invokeExact will not
                // fail on a type mismatch later.
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Any non-Error failure, including the ClassCastException and
                // WrongMethodTypeException above, becomes a BootstrapMethodError. Callers catch
                // that as a LinkageError and cache it.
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
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (thrown.getCause() instanceof LinkageError cause) {
                return cause;
            }
            // The error defaults to IncompatibleClassChangeError, and the three checks below
            // replace it with a more specific subtype. For example, a NoSuchMethodException with
            // no cause becomes a NoSuchMethodError whose cause is that exception.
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
         * T is inferred as RuntimeException at each call site, so checked Throwables are rethrown
         * unchanged without being declared. The RuntimeException return type lets callers write
         * throw pass(...), but the method never returns.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
