/*
 * Validates and normalizes the fields of a script launch, then reports whether it has expired and
 * whether another launch refers to the same script id, version, entrypoint, hash and server. The
 * regular expressions and messages used during validation are not written inline. Each comes from
 * a call site that is linked lazily through StringBootstrap's bootstrap method and cached in one
 * of nine shared cells. The first use of a text links its call site, and later uses reuse either
 * that cached site or the cached linking error.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

public record ScriptLaunch(
        String scriptId,
        String scriptName,
        String scriptVersion,
        String entrypoint,
        String scriptSha256,
        String serverId,
        String expiresAt
) {
    /**
     * The compact constructor checks every field before it assigns any of them, so an invalid
     * launch is never built. String.matches must match the whole trimmed value, not just a part of
     * it. A scriptName only needs to be non-blank.
     */
    public ScriptLaunch {
        String safeId = clean(scriptId);
        String safeName = clean(scriptName);
        String safeVersion = clean(scriptVersion);
        String safeEntrypoint = clean(entrypoint);
        // Lowercasing with Locale.ROOT keeps hex digits and server ids the same under any default
        // locale, such as one with Turkish casing rules. It also means the later equality checks
        // in sameLaunch ignore case.
        String safeSha = clean(scriptSha256).toLowerCase(Locale.ROOT);
        String safeServer = clean(serverId).toLowerCase(Locale.ROOT);
        String safeExpires = clean(expiresAt);
        if (!safeId.matches(idPattern())
                || safeName.isBlank() || !safeVersion.matches(versionPattern())
                || !safeEntrypoint.matches(entrypointPattern()) || !safeSha.matches(sha256Pattern())
                || !safeServer.matches(serverIdPattern())) {
            throw new IllegalArgumentException(invalidArgumentMessage());
        }
        // Instant.parse only checks that expiresAt is in ISO-8601 instant form. The parsed value
        // is discarded, so the trimmed text is stored exactly as it was given.
        try {
            Instant.parse(safeExpires);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(expiresAtError(), ex);
        }
        // In a compact constructor, assigning to a parameter sets the value the record field will
        // hold. This makes the trimmed and lowercased forms the ones that are stored.
        scriptId = safeId;
        scriptName = safeName;
        scriptVersion = safeVersion;
        entrypoint = safeEntrypoint;
        scriptSha256 = safeSha;
        serverId = safeServer;
        expiresAt = safeExpires;
    }

    // Counts as expired 15 seconds before the stated expiry.
    public boolean isExpired() {
        // expiresAt is parsed again on every call. For example, if expiry is time T and now is T
        // minus 10 seconds, now is after T minus 15 seconds, so the method returns true.
        return Instant.now().isAfter(Instant.parse(expiresAt).minusSeconds(15));
    }

    /**
     * scriptName and expiresAt are left out, so two launches that differ only in name or expiry
     * count as the same. A null argument gives false.
     */
    public boolean sameLaunch(ScriptLaunch other) {
        return other != null
                && Objects.equals(scriptId, other.scriptId)
                && Objects.equals(scriptVersion, other.scriptVersion)
                && Objects.equals(entrypoint, other.entrypoint)
                && Objects.equals(scriptSha256, other.scriptSha256)
                && Objects.equals(serverId, other.serverId);
    }

    /**
     * A null value is replaced by the string that nullValue yields, so the pattern checks decide
     * whether a missing field is accepted.
     */
    private static String clean(String value) {
        return value == null ? nullValue() : value.trim();
    }

    private static String idPattern() {
        // Cell 0 caches this call site. The cached entry is either the linked site or the
        // LinkageError from a failed link, so a failure is rethrown on every later call instead of
        // being retried.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -972971372), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        // invokeExact needs the call type to be exactly ()String. The cast to String gives that
        // type, and CallSiteLinker.site has already checked that the target has this type. Any
        // throwable is rethrown unchanged through pass.
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that every string accessor shares. It is looked up
        // once, and a reflective failure is stored as an equivalent LinkageError.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters match the argument order that each accessor passes to
        // CallSiteLinker.site: lookup, name, call type, a string and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }
    
    private static String versionPattern() {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -950210688), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }
    
    private static String entrypointPattern() {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -1183593009), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }
    
    private static String sha256Pattern() {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 800351299), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }
    
    private static String serverIdPattern() {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -492415884), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }
    
    private static String expiresAtError() {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 1006531102), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }
    
    private static String invalidArgumentMessage() {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 590949585), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }
    
    private static String nullValue() {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -1616836607), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable error) { throw CallSiteLinker.pass(error); }
    }

    // Holds each linked call site or bootstrap handle, or the error its linking raised, once per cell.
    private static final class CallSiteLinker {
        /**
         * There are nine cells: index 1 holds the bootstrap handle, and indexes 0 and 2 to 8 each
         * hold one string's call site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result into an empty cell. When two threads link the
         * same cell at the same time, both return whichever entry won, so every caller shares one
         * site or one error.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected call type. A result that is not a CallSite, or whose target
         * has a different type, is rejected. Errors pass through unchanged, and any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                Object value = handle.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error: for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception. Types not listed fall back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError linkage) {
                return linkage;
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
         * The unchecked cast lets a checked throwable leave without being declared. The declared
         * RuntimeException return type lets callers write throw pass(error), but the method never
         * returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
